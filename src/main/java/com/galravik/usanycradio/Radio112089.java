/*
 * Shows one radio playlist with play, pause and stop controls. It binds to AudioService and sends
 * every button, options-menu and context-menu action to it as an intent tagged with player type 3.
 * The playlist is built at once from resource arrays or, when expandable, loaded and expanded by
 * Radio112089_PlaylistManager. That service's local broadcasts reach PlaylistManagerReceiver,
 * which shows the playlist and passes it to AudioService. onStart binds and registers three local
 * receivers; onStop saves, unbinds and unregisters them. Track details use dialog 3 to start a
 * background lookup and dialog 2 to show it, and sound assignment secures settings and storage
 * permissions before calling SetRingtoneService.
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
 * Activity for one radio playlist. It handles clicks on its own control buttons and gets row taps
 * and row context-menu requests from PlaylistAdapter through the two listener interfaces.
 */
public class Radio112089 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean musicControlsVisible = true;
    /**
     * Static, so every instance shares one helper; isParentReachable asks it whether the
     * "material" parent can be reached from here.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * Holds -1 until onCreate fills it once from StationNames.getAccentColor; the share actions
     * later pass it to StationNames.getStationName to build their fallback text.
     */
    int listenerCount = -1;

    /**
     * Request code of a sound assignment that is waiting on a permission: 1 ringtone, 2
     * notification, 3 alarm, or -1 when none is pending. It has to survive the trip to the system
     * settings screen so that onActivityResult can resume the chain.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index of the track waiting on that permission, or -1; it is paired with
     * pendingPermissionRequest and passed to setTrackAsSound as the position.
     */
    private int pendingPermissionType = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM; // current type of audio
    /**
     * One Toast that showToast reuses, so a new shuffle or repeat message replaces the text of the
     * same toast object instead of creating another.
     */
    private Toast toast = null;

    /**
     * Tint for the play, pause and stop icons and colour of the title and time text;
     * applyToolbarColors overwrites it with the swatch or theme colour.
     */
    private int normalColor = -536870913;
    /**
     * Light swatch colour that onToolbarSwatchReady last applied to the music controls background.
     */
    private int toolbarColor;
    private int toolbarTextColor = -536870913;

    // AudioService and related stuff
    private AudioService audioService;
    /**
     * True only between onServiceConnected and the unbind in onStop or a disconnect; it gates
     * unbindService so that call is made only while a binding exists.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService so that another onStart before the connection arrives does not
     * bind a second time; onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    /**
     * Cache service state, written only by audioCacheServiceConnection. Every cache action below
     * checks audioCacheService for null and otherwise starts AudioCacheService with an intent.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheSession cacheConnection;

    // UI stuff
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * Switches for the row context menu: the ringtone, notification and alarm entries start off
     * and sharing starts on. onContextItemSelected checks the same flag again before it acts.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on every blink tick; it decides whether the next tick shows or hides the time text.
     */
    private boolean progressBlinkVisible = false;
    /**
     * Each receiver field is non-null only while it is registered with localBroadcastManager, from
     * onStart to onStop; the null checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so a sync does not run on after the activity has stopped.
     */
    private Radio112089.PlaylistCacheSyncTask cacheSyncTask;

    // handlers and runners
    private final Handler radioHandler = new Handler();
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView playlistView;
    protected LinearLayoutManager playlistLayoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Means the refresh spinner was asked for while refreshMenuItem did not exist yet;
     * onCreateOptionsMenu starts it once the item is created. It is also saved across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh item; only expandable playlists need it.
     */
    private boolean refreshActionNeeded;
    /**
     * True on a fresh launch that did not come from a notification. It is cleared once
     * refreshPlaylistAdapter or onServiceConnected has had the chance to start track 0.
     */
    private boolean autoPlayPending;
    /**
     * Track asked for by the launching intent's "AutoPlayTrack" extra, or -1. It takes precedence
     * over autoPlayPending and is reset to -1 after one attempt.
     */
    private int autoPlayTrackIndex = -1;

    private int lastRotation = -1;
    /**
     * True when the playlist is loaded and expanded through Radio112089_PlaylistManager; onStop
     * then saves it and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle. It is kept even while the title view is absent and saved
     * in instance state, so the title survives recreation.
     */
    private String statusText;

    /**
     * Track-info state: showingTrackInfo is true while dialog 2 is open, the trackInfo strings
     * fill its sections, and trackInfoScrollY is the description scroll offset. All of them are
     * saved and restored with the instance.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose details are being fetched. It is non-null from the moment dialog 3 is requested
     * until the fetch finishes, fails or is cancelled, and it is saved so a recreated activity can
     * tell a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI for which the live-stream lookup is skipped (see isDifferentFromLastBad); volatile so a
     * write from another thread becomes visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource, so the parent set is
        // changed in resources rather than in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio112089_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A lightColor of -1 means no swatch colour, and the controls keep their background. darkColor
     * goes to applyToolbarColors, where -1 means the text colour is read from the toolbar theme
     * instead.
     */
    @Override
    protected void onToolbarSwatchReady(int lightColor, int darkColor) {
        // change music controls background
        if (lightColor != -1) {
            // toolbarColor keeps the value even when the controls layout cannot be found.
            toolbarColor = lightColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(darkColor);
    }

    @Override
    protected void onUserLeaveHint () {
    }

    /**
     * Order matters. Controls are inflated and wired before state is restored, because restoring
     * calls setTrackTitle, which looks up the title view. The playlist is built last so
     * refreshPlaylistAdapter finds the recycler ready. audioService is still null at this point,
     * because only onServiceConnected sets it, after the bind in onStart, so autoplay is left to
     * that callback.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio112089_activity_title);

        // inflate the radio controls into the music controls placeholder
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The radio_controls layout replaces the music_controls stub; if the stub is absent the
        // activity runs without controls and the button lookups below return null.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id defined in radio_controls rather than
            // taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up once and skipped if the layout has no such view; this activity
        // handles all their clicks in onClick.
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
        // The recycler is a precondition: onClick, playTrackAt and the receivers call playlistView
        // methods without a null check. Fixed size lets it skip re-measuring when rows change.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);


        // Filled only while still -1, so a value already set on this instance is not replaced.
        if (listenerCount == -1) {
            listenerCount = StationNames.getAccentColor(this);
        }
        // Becomes true when a saved track-info fetch is found; together with showingTrackInfo it
        // decides the playlist max age below.
        boolean trackInfoOpen = false;
        // restore last saved state, if any
        if (savedInstanceState != null) {
            // remember whether we were showing track info when we saved
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // remember what the last bad HTML was in order to avoid retries
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // remember whether we were getting track info when we saved and what the item was
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // The presence of the saved item is how onCreate learns that a fetch was under way.
            if (pendingTrackInfoItem != null) {
                trackInfoOpen = true;
            }
            // remember what the track info contents were
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // Defaults to 0 when the key was not written, which happens when the dialog was not
            // showing at save time.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // track title text
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle also stores the text back into statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These flags are read back here, before the playlist branch, so a restore does not
            // need to recompute refreshActionNeeded and playlistExpandable.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // check for intent requesting auto playback
        Intent intent = getIntent();
        boolean intentIsFromNotifier = false;
        if (intent != null) {
            // "AutoPlayTrack" defaults to -1, meaning no track was asked for.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            // Autoplay is decided just after this: a fresh start from the launcher gives
            // autoPlayPending true, while a restored instance or a launch with fromNotification
            // true gives false.
            intentIsFromNotifier = intent.getBooleanExtra("fromNotification", false);
        }
        // normally we autoplay unless the intent says otherwise
        autoPlayPending = (savedInstanceState == null && !intentIsFromNotifier);
        // initialize playlist
        if (!Radio112089_PlaylistManager.isLoadingOrExpanding(this)) {
            // onCreate decides how to get the playlist only when the manager is neither loading
            // nor expanding; otherwise a load is already running and its broadcast will deliver
            // the playlist.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio112089_track_types, R.array.Radio112089_track_files);
            // Expandable playlists arrive asynchronously through the manager service, so only the
            // refresh action is prepared here and the list stays empty until PLAYLIST_LOADED or
            // PLAYLIST_EXPANDED arrives.
            if (playlistExpandable) {
                // load playlist in a separate service and apply items when available
                refreshActionNeeded = true;
                // A track-info dialog that was open or being fetched makes the max age 0 instead
                // of one day; the manager decides how to treat that age.
                long ageInMillis = ((!showingTrackInfo && !trackInfoOpen)? 86400000L : 0L); // 24 hrs
                loadPlaylist(ageInMillis);
            } else {
                // build the playlist directly from the track resources
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // Same path, modes and owner as expandPlaylist uses, so both routes build
                // comparable playlists.
                playlistExpander.path = "Radio112089/radio_playlist_484517_504518_112089";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this,
                        R.array.Radio112089_track_files,
                        R.array.Radio112089_track_titles,
                        R.array.Radio112089_track_descriptions,
                        R.array.Radio112089_track_types);
                // Sequential shuffle and repeat off are the only modes used here, and
                // getPlaylistMode returns SEQUENTIAL.
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                // Installs the list adapter right away; its autoplay block is skipped because
                // audioService is still null.
                refreshPlaylistAdapter();
            }
        } else {
            // playlist already in memory
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these two flags; a restore already has them from
                // the bundle.
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio112089_track_types, R.array.Radio112089_track_files);
            }
            // Shows the spinner, or defers it through refreshInProgress until the menu item
            // exists.
            if (Radio112089_PlaylistManager.isExpanding(this)) {
                // playlist is being expanded; show refresh progress
                startRefreshAnimation();
            }
        }
        // The volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load ad, if needed
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // save the current screen rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The default display may be null, and lastRotation then stays -1.
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks for the theme's toolbar text colour, since no swatch has arrived yet.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: the system calls this once per id and calls onPrepareDialog before every
     * showing, until removeDialog drops the instance.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            // Track-info dialog. Its view is kept in trackInfoView so onPrepareDialog can fill it
            // and onSaveInstanceState can read its scroll offset.
            case 2:
                // track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                // Support AlertDialog built around the inflated view; the view was inflated
                // without a parent because the dialog supplies the container.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // OK and cancel both clear showingTrackInfo, so a later save does
                                // not record the dialog as open.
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
            // Indeterminate progress shown while the lookup runs; onPrepareDialog starts the
            // lookup each time this dialog is shown.
            case 3:
                // progress dialog while getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait also cancels the task and clears the pending item.
                        // removeDialog(3) discards the instance, so the next showDialog(3) builds
                        // a fresh one and triggers a new lookup. When no task exists, nothing is
                        // cleared.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                // Any other id is left to the base activity.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For id 2 it fills the sections from the trackInfo fields; for id 3 it starts the lookup task
     * for pendingTrackInfoItem. Starting the lookup here rather than in onContextItemSelected
     * means a dialog restored after recreation starts it again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Without showing state or an inflated view there is nothing to fill, and the dialog
            // keeps its earlier contents.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView text;
            // Set title text
            text = ((TextView)trackInfoView.findViewById(R.id.title_text));
            if (text != null) {
                // A null or empty title falls back to the track_has_no_title text, so the title
                // line is never blank.
                text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
            }
            // Set artist text (hide/restore artist-related UI elements if no data or data)
            View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
            // Each section (artist, album, year, ShoutCast, description) follows one rule:
            // heading, divider and text are visible only when the value is non-empty, otherwise
            // all three are GONE. For example, showTrackInfo sets trackInfoArtist to "", so the
            // whole artist section is hidden.
            View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
            text = ((TextView)trackInfoView.findViewById(R.id.artist_text));
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistTitle != null) {
                    artistTitle.setVisibility(View.VISIBLE);
                }
                if (artistSeparator != null) {
                    artistSeparator.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistTitle != null) {
                    artistTitle.setVisibility(View.GONE);
                }
                if (artistSeparator != null) {
                    artistSeparator.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            // Set album text (hide/restore album-related UI elements if no data or data)
            View albumTitle = trackInfoView.findViewById(R.id.album_heading);
            View albumSeparator = trackInfoView.findViewById(R.id.album_line);
            text = ((TextView)trackInfoView.findViewById(R.id.album_text));
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumTitle != null) {
                    albumTitle.setVisibility(View.VISIBLE);
                }
                if (albumSeparator != null) {
                    albumSeparator.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumTitle != null) {
                    albumTitle.setVisibility(View.GONE);
                }
                if (albumSeparator != null) {
                    albumSeparator.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            // Set year text (hide/restore year-related UI elements if no data or data)
            View yearTitle = trackInfoView.findViewById(R.id.year_heading);
            View yearSeparator = trackInfoView.findViewById(R.id.year_line);
            text = ((TextView)trackInfoView.findViewById(R.id.year_text));
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearTitle != null) {
                    yearTitle.setVisibility(View.VISIBLE);
                }
                if (yearSeparator != null) {
                    yearSeparator.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearTitle != null) {
                    yearTitle.setVisibility(View.GONE);
                }
                if (yearSeparator != null) {
                    yearSeparator.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            // Set ShoutCast text (hide/restore ShoutCast-related UI elements if no data or data)
            View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
            text = ((TextView)trackInfoView.findViewById(R.id.shoutcast_text));
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastTitle != null) {
                    shoutcastTitle.setVisibility(View.VISIBLE);
                }
                if (shoutcastSeparator != null) {
                    shoutcastSeparator.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastTitle != null) {
                    shoutcastTitle.setVisibility(View.GONE);
                }
                if (shoutcastSeparator != null) {
                    shoutcastSeparator.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            // Set description text (hide/restore description-related UI elements if no data or data)
            View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
            View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
            text = ((TextView)trackInfoView.findViewById(R.id.description_text));
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionTitle != null) {
                    descriptionTitle.setVisibility(View.VISIBLE);
                }
                if (descriptionSeparator != null) {
                    descriptionSeparator.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    // defer scrolling back to current position
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Scrolling is posted so it runs after the dialog has laid out its text;
                        // trackInfoScrollY comes from saved state, or is 0 after showTrackInfo.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionTitle != null) {
                    descriptionTitle.setVisibility(View.GONE);
                }
                if (descriptionSeparator != null) {
                    descriptionSeparator.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Nothing to fetch, as after a restore where the fetch had already ended;
            // Radio112089Closure18 is posted to the handler and no task starts.
            if (pendingTrackInfoItem == null) {
                if (radioHandler != null) {
                    radioHandler.post(new Radio112089Closure18(this));
                }
                return;
            }
            // Copied to a final local because cancel and showTrackInfo clear the field while the
            // task may still be running.
            final AudioItem item = pendingTrackInfoItem;
            // Live streams are queried through ShoutcastInfoTask unless their URI equals
            // lastBadHtml. For example, when lastBadHtml equals item.uri, isDifferentFromLastBad
            // is false and the dialog shows the title and description with an empty ShoutCast
            // section.
            if (item.type.isLiveStream()) {
                if (isDifferentFromLastBad(item.uri)) {
                    pendingTrackInfoItem = item;
                    // Results come back through Radio112089Closure15, which holds this activity
                    // and the item.
                    Radio112089Closure15 shoutcastListener = new Radio112089Closure15(this, item);
                    ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastListener);
                    // Stored before execute so a cancel from the progress dialog can reach the
                    // task at once.
                    trackInfoTask = shoutcastTask;
                    shoutcastTask.execute(new String[] { item.uri });
                } else {
                    // show track info with no ShoutCast information
                    showTrackInfo(item, TrackInfo.empty());
                }
            } else {
                // Tracks that are not live streams read their tags through Radio112089Closure16,
                // from either an asset or a network URI.
                pendingTrackInfoItem = item;
                Radio112089Closure16 listener = new Radio112089Closure16(this, item);
                // if item is from assets, use asset; otherwise, attempt network item
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String fromUri = item.uri;
                        // audio files are located under the audioFolder folder in assets
                        String audioFolder = playlist != null ? playlist.folder : null;
                        // Asset URIs are relative to the playlist folder. For example, folder
                        // "music" and uri "a.mp3" open "music/a.mp3", while a null or empty folder
                        // opens "a.mp3" as it is.
                        if (audioFolder != null && !"".equals(audioFolder)) {
                            fromUri = audioFolder + "/" + fromUri;
                        }
                        // The descriptor is opened on the UI thread and handed to the task; an
                        // asset that cannot be opened raises IOException.
                        AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fromUri);
                        assetTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });
                    } catch (IOException e) {
                        // On failure the task and pending item are cleared first, so
                        // onSaveInstanceState no longer reports a fetch, and then
                        // Radio112089Closure17 is posted with the item.
                        e.printStackTrace();
                        // dismiss Loading dialog
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (radioHandler != null) {
                            radioHandler.post(new Radio112089Closure17(this, item));
                        }
                    }
                } else {
                    // Anything not stored in assets is treated as remote and looked up by its URI.
                    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[] { item.uri });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * refreshMenuItem is captured here because startRefreshAnimation and stopRefreshAnimation act
     * on it, and a spinner asked for before the menu existed is started now. Without
     * refreshActionNeeded the item is removed and refreshMenuItem becomes null, so later animation
     * calls only toggle refreshInProgress.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // share action only if enabled
        if (shareActionEnabled) {
            // Share becomes an always-visible toolbar action with its own icon; when sharing is
            // disabled the item is removed entirely.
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
        // if the playlist is not expandable, no refresh button to worry about
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * handled decides whether the base class also sees the item. The two shuffle items leave it
     * false, so the base class is called for them as well, and the repeat items count as handled
     * only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Stop goes to the service as an intent with its own stop action; without a bound
            // service nothing happens, but the item is still reported handled.
            case R.id.stop:
                // stop playback
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // For this item the activity always reports that there is no current track.
            case R.id.goto_current_track:
                // we're not playing this particular playlist so there's no current track
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Repeat choices update the service, the playlist and the stored REPEAT_MODE
            // preference through setRepeatMode, with no toast.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            // The scroll position and playback state are saved first. Then the manager re-expands
            // the track list, and the spinner runs until PLAYLIST_EXPANDED or an expansion error
            // stops it.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The share text is chosen in this order: what the service has playing, else this
            // playlist's current item, else the station-name fallback.
            case R.id.share:
                String stationName = "";
                // For example, now-playing text T on a remote item gives the listening_to text
                // formatted with T, then a space and the item URI. A T equal to no_track is
                // ignored, so a remote item then shares only its URI.
                if (audioService != null && audioService.hasTrack()) {
                    // something has been playing; to share, we use what is playing
                    String playingText = audioService.getNowPlayingText();
                    if (playingText != null && playingText.length() > 0 &&
                            !playingText.equals(getString(R.string.no_track)) ) {
                        stationName = getString(R.string.listening_to, playingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (stationName.length() > 0) {
                                stationName += " ";
                            }
                            stationName += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // we have a current track; describe it
                    AudioItem currentItem = playlist.getCurrentItem();
                    // A current index of -1 means no track is selected, and that case falls
                    // through to the station fallback.
                    stationName = describeItem(currentItem);
                }
                // Empty text here uses the station name for listenerCount inside the listening_to
                // string.
                if (stationName.length() == 0) {
                    // fall back to the station name appended to "Listening to..."
                    stationName = getString(R.string.listening_to,
                            StationNames.getStationName(this, listenerCount));
                }
                // Plain-text ACTION_SEND lets the user pick any sharing app.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, stationName);
                startActivity(sendIntent);
                handled = true;
                break;
        }
        // Unhandled items go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * All restoring happens in onCreate from the same bundle; nothing extra is read here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Every key written here is read back in onCreate under the same name, so renaming one side
     * breaks the restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // If currently getting info, remember that fact
        if (pendingTrackInfoItem != null) {
            // Written only while a fetch is under way; onCreate takes the key's presence as that
            // signal.
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        // remember what the last bad HTML was in order to avoid retries
        outState.putString("LastBad7Html", lastBadHtml);
        // If showing track info, remember what the contents are
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // remember description scroll position if any
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is captured only while dialog 2 shows; otherwise the key is not
            // written and onCreate falls back to 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Strings are written even when null, and Bundle.getString returns null for them on
        // restore.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // remember if we were in progress refreshing
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // track title text
        outState.putString("StatusText", statusText);
    }

    /**
     * Called when our activity may be shutting down with an instance that can be retained.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Note that we intend to retain this instance.
        retainingInstance = true;
        // The flag is only a marker; the retained object itself comes from the base class.
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Coming back from the background refreshes the ads and brings an expandable playlist up to
     * date. An EXPANDED status re-expands from resources, a SAVED status reloads with a one-day
     * max age, and any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio112089_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // re-load the saved playlist
                long maxAgeMilliseconds = 86400000L; // set for 24 hours
                loadPlaylist(maxAgeMilliseconds);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position and playback state on every pause and clears the retain marker set
     * during a configuration change.
     */
    @Override
    public void onPause() {
        super.onPause();
        // save playback state
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Pairs with onStop; binding and each registration are guarded, so repeated starts do not
     * duplicate them.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackType = PodcastPreferences.getPlayerType(this);

        // Bind to the service
        if (!serviceBound && !serviceBindRequested) {
            // The flag is set first, then the bind starts; the connection callback later sets
            // serviceBound.
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.galravik.usanycradio.audio.action.START", null, this,
                    AudioService.class);
            // Player type 3 travels with every play request from this activity and is also written
            // into audioService.playerType.
            startIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for AudioService broadcast messages
        if (audioServiceReceiver == null) {
            // Local receivers only see broadcasts sent inside this process through
            // LocalBroadcastManager.
            IntentFilter intentFilter = new IntentFilter("com.galravik.usanycradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galravik.usanycradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galravik.usanycradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galravik.usanycradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio112089.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register for SetRingtoneService broadcast messages
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galravik.usanycradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio112089.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register for PlaylistManager broadcast messages
        if (playlistManagerReceiver == null) {
            // Manager broadcasts: LOADED and EXPANDED deliver a playlist, NOT_LOADED triggers an
            // expansion, SAVED is ignored, and ERROR can stop the spinner.
            IntentFilter intentFilter = new IntentFilter(
                    "com.galravik.usanycradio.Radio112089.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galravik.usanycradio.Radio112089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galravik.usanycradio.Radio112089.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galravik.usanycradio.Radio112089.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galravik.usanycradio.Radio112089.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio112089.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Update seek bar and playback UI
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then
     * releases what onStart acquired. trackTitleView and seekBar are nulled so they are looked up
     * again; a null title view also lets updatePlaybackUi re-read the title from the service.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save playlist
        if (playlistExpandable
                && !Radio112089_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is busy, so a save is not started on top of another save
            // or during an expansion.
            savePlaylist();
        }

        // Cancel cache synchronization if possible
        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the background loop, which also checks isCancelled
            // between items.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind from the service
        if (serviceBound) {
            // Both flags are reset so the next onStart binds afresh.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // unregister AudioService broadcast messages receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // unregister SetRingtoneService broadcast messages receiver
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // unregister PlaylistManager broadcast messages receiver
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (currentTimeView != null) {
            // Stops the one-second position ticker posted on the time view.
            currentTimeView.removeCallbacks(progressRunner);
        }

        trackTitleView = null;
        seekBar = null;
        // The spinner state is cleared so it does not restart when the menu is created again.
        stopRefreshAnimation();
    }

    /**
     * Cancels any track-info lookup and drops the service reference; pendingTrackInfoItem is
     * cleared so nothing refers to the ended lookup.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * A delayed ad load retries the banner in the same container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Dispatches by view id. Every playback request is an intent to the service rather than a
     * direct call, and play first hands the service this playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.stop) {
                // stop playback
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.play) {
                // play
                if (audioService != null) {
                    // The service must hold this playlist before the play intent arrives, since
                    // the intent carries only an index. For example, a current index of 4 sends
                    // TRACK_INDEX 4, and a null playlist sends 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX",
                            (playlist != null? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                // pause
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is playing this playlist, the service does the skip; otherwise
                // only the playlist's cursor moves and the rows are redrawn, with nothing played.
                // With no playlist an error toast is shown.
                if (isPlayingThisPlaylist()) {
                    // skip backwards to previous track
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    // not currently playing so move current track position back
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    // skip forward to next track
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    // not currently playing so move current track position forwards
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // switch between shuffle on/off
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // the current repeat mode is always treated as off
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        // only repeat current song
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // repeat all songs
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // normal (not repeating)
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Menu entries carry the action in their group id and the row position in their item id, which
     * onContextItemSelected decodes. Group 6 is track info, 1 ringtone, 2 notification, 3 alarm
     * and 4 share. Nothing is added for an invalid position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row resolves to an item; otherwise the
                // header falls back to the generic title.
                menu.add(6, position,
                        Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a device with a phone radio.
            if (ringtoneMenuEnabled && hasCellularPhone()) {
                menu.add(1, position,
                        Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position,
                        Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position,
                        Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            // Share is on by default, so every valid row offers at least the share entry.
            if (shareMenuEnabled) {
                menu.add(4, position,
                        Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the playlist position and the group id is the action, matching
     * onCreateItemContextMenu. Every known group returns true; unknown groups and items with id -1
     * go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;

        int index = item.getItemId();
        if (index != -1) {
            boolean useDefault = false;
            int groupId = item.getGroupId();
            switch (groupId) {
                // Share builds its text with describeItem and falls back to the station name; a
                // missing playlist or item shows an error toast instead.
                case 4:
                    if (shareMenuEnabled) {
                        // share item
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(index);
                            if (currentItem != null) {
                                String textToSend = describeItem(currentItem);
                                if (textToSend.length() == 0) {
                                    // fall back to the station name appended to "Listening to..."
                                    textToSend = getString(R.string.listening_to,
                                            StationNames.getStationName(this, listenerCount));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Sound assignment is a two-step permission chain: WRITE_SETTINGS first, skipped
                // when already granted, then storage through requestStoragePermissionAndSet. The
                // group id 1, 2 or 3 doubles as the request code that later selects the sound
                // type.
                case 2:
                    // track to notification sound
                    if (notificationMenuEnabled) {
                        // Before API 23 canWriteSettings is true, so the chain goes straight to
                        // the storage step.
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    // track to alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 1:
                    // track to ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                // Downloads the track into the cache and plays it when the download ends; live
                // streams and items that are not downloadable are ignored.
                case 11:
                    // download the item into the cache and play it afterwards
                    if (playlist != null) {
                        AudioItem audioItemToPlay = playlist.getItem(index);
                        if (audioItemToPlay != null && audioItemToPlay.isDownloadable()
                                && !audioItemToPlay.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator,
                            // because two PendingIntents with the same code and equal intents
                            // would resolve to the same PendingIntent.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItemToPlay.title;
                            // The play intent is built without the bound service, so it still
                            // works when playback is started later from the cache side. It carries
                            // the index, player type, playlist id, manager prefix and a non-empty
                            // title.
                            Intent playIntent = new Intent("com.galravik.usanycradio.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio112089_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.galravik.usanycradio.extra.TITLE", title);
                            }
                            // A second PendingIntent, which loads the saved playlist file, travels
                            // inside the play intent.
                            Intent loadIntent = Radio112089_PlaylistManager.createLoadIntent(this,
                                    "Radio112089_playlist.json");
                            playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service queues the download directly; otherwise
                                // AudioCacheService is started with a DOWNLOAD intent carrying the
                                // URI, the autoplay flag and the autoplay PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItemToPlay.uri, false, true, autoplayIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI",
                                            audioItemToPlay.uri);
                                    cacheIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Caches the file without playing it; live streams are refused.
                case 12:
                    // download the item into the cache
                    if (playlist != null) {
                        AudioItem audioItemToCache = playlist.getItem(index);
                        if (audioItemToCache != null
                                && audioItemToCache.isDownloadable()) {
                            // refuse to cache live streams
                            if (!audioItemToCache.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    Intent cacheIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI",
                                            audioItemToCache.uri);
                                    cacheIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                } else {
                                    // ask cache service to start file downloading in background
                                    audioCacheService.downloadFile(audioItemToCache.uri);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    // cancel download of the item
                    if (playlist != null &&
                            audioCacheService != null) {
                        AudioItem brokenItem = playlist.getItem(index);
                        if (brokenItem != null) {
                            audioCacheService.cancelDownload(brokenItem.uri);
                        }
                    }
                    break;
                // Both groups play the chosen row, the same as a row tap.
                case 14:
                case 15:
                    // play clicked item
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current index. For example, a service on another playlist, or row 2 while
                // the current index is 5, does nothing. Autoplay is turned off first.
                case 16:
                    // Item is track: pause
                    if (audioService != null && playlist != null) {
                        // pause only if specified item is currently playing item
                        boolean onSameTrack = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (onSameTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    // Item is track: stop
                    if (audioService != null && playlist != null) {
                        // stop only if specified item is currently playing item
                        boolean onSameTrack = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (onSameTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // Reset restarts the playing item through resetPlayback when the row is current.
                // In both cases a bound cache service gets item number 0 for the row's URI, and
                // the list is redrawn when that happens.
                case 18:
                    // Item is track: reset
                    if (audioService != null && playlist != null) {
                        boolean onSameTrack = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (onSameTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // reset item to starting position
                            audioService.resetPlayback();
                            // The cache record for the row URI is reset to item number 0 as well.
                            if (audioCacheService != null) {
                                audioCacheService.setItemNumber(playlist.getUri(index), 0);
                            }
                            // refresh list display
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemNumber(playlist.getUri(index), 0);
                                // refresh list display
                                RecyclerView.Adapter adapter = playlistView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound service, or by starting
                // AudioCacheService with a DELETE intent.
                case 19:
                    // delete cached file of the item
                    if (playlist != null) {
                        AudioItem brokenItem = playlist.getItem(index);
                        if (brokenItem != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI",
                                        brokenItem.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteFile(brokenItem.uri);
                            }
                        }
                    }
                    break;
                // Info records the item and shows dialog 3, and onPrepareDialog then starts the
                // lookup.
                case 6:
                    // track info
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            pendingTrackInfoItem = item1;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    useDefault = true;
                    break;
            }
            // True for every handled group; the base class decides for the rest.
            result = !useDefault || super.onContextItemSelected(item);
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Sets a track as ringtone, notification or alarm sound.
     * @param position Position of audio item to use.
     * @param typeOfSound Type of sound to set; ringtone, notification or alarm sound
     */
    private void setTrackAsSound(int position, int typeOfSound) {
        // Checks run in order: external storage mounted, playlist present, position valid, not a
        // live stream, and a phone radio for ringtones. Each failure shows its own toast.
        // typeOfSound is a RingtoneManager type constant, which getSoundTypeName turns into text.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem currentItem = playlist.isValidIndex(position)?
                        playlist.getItem(position) : null;
                if (currentItem != null) {
                    if (currentItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(typeOfSound)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed on any device; only
                        // TYPE_RINGTONE needs a phone radio.
                        if (hasCellularPhone() || typeOfSound != RingtoneManager.TYPE_RINGTONE) {
                            // The service receives the item, the playlist folder for asset paths,
                            // and the sound type; its RINGTONE_SET or ERROR broadcast reaches
                            // SetRingtoneReceiver.
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_ITEM",
                                    currentItem);
                            ringtoneIntent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            ringtoneIntent.putExtra("com.galravik.usanycradio.SetRingtoneService.RINGTONE_TYPE",
                                    typeOfSound);
                            // The work goes on in the service; the activity only hears back
                            // through SetRingtoneReceiver.
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // The sound type name is inserted into the message so the user sees which assignment
            // could not be made.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(typeOfSound)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, which may be a different
     * object, stores it under PLAYLIST_MODE, and shows the toast when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        // apply the mode to the playlist held by the audio service as well
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit returns only after writing, so a preference read right after sees the new
                // mode.
                editor.commit();
            }
        }
        // inform user that shuffle has been turned on/off
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same pattern for the repeat mode: service, local playlist, REPEAT_MODE preference and
     * optional toast. A null or empty message shows nothing, which the options menu relies on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // remember current repeat mode
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // inform user of the new repeat mode
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Starts playing an item at specified index.
     */
    private void playTrackAt(int trackIndex) {
        // Sets the playlist cursor first so the service, which is handed this same playlist,
        // starts from the chosen row.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // get audio item matching index provided and start playback
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        // The item is taken from the adapter; a null adapter or item, or no bound service, leaves
        // playback untouched although the cursor has already moved.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // Autoplay is switched off before the play request is sent.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // reset title text view so that it gets updated
            trackTitleView = null;
            // If the service is not bound yet, the play intent is reused for bindService and
            // onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                // Update playback UI
                updatePlaybackUi();
            }
        }
    }

    /**
     * Shows the service's state only while it holds this playlist; when it holds another playlist
     * the controls are left alone.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            // this is currently-playing playlist; update status
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                // A position of -1 shows "0:00"; any other position is formatted by TimeFormatter.
                setCurrentTimeText((currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00"));
                // start/resume progress updates
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing the tick before posting keeps exactly one pending, so repeated
                    // calls do not speed up the one-second updates.
                    currentTimeView.removeCallbacks(progressRunner);
                    currentTimeView.postDelayed(progressRunner, 1000L);
                }
            } else {
                // nothing is playing; make sure time is zero-ed
                setCurrentTimeText("0:00");
            }
            // The button swap runs after both branches, so play and pause follow isPlaying.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while playing and while the service holds this playlist; otherwise
        // play is shown. For example, a service playing another playlist gives showPause false, so
        // this screen offers play.
        boolean showPause = playing && isPlayingThisPlaylist();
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
                // The early return skips the hide below when pause is visible.
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Compares playlists with isSameAs; it is also true when the service is paused or stopped on
     * this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Gets the current player preferences.
     */
    private SharedPreferences getPlayerPreferences() {
        // One private preferences file keeps PLAYLIST_MODE and REPEAT_MODE for the player.
        return getSharedPreferences("com.galravik.usanycradio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the shuffle mode to use; this activity always plays sequentially.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // The result is SEQUENTIAL, so playlists built in onCreate and expandPlaylist start in
        // sequential order.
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
     * Restores scroll position in list.
     */
    private void restoreScrollPosition() {
        // Reads the listIndex that savePlaybackState wrote to this activity's own preferences; 0
        // when the key is absent.
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null) {
            int listIndex = p.getInt("listIndex", 0);
            if (playlistLayoutManager != null) {
                playlistLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves current playback state.
     */
    private void savePlaybackState() {
        // Stores the first fully visible row, plus the playlist's playback state name and its
        // current index.
        if (playlistLayoutManager != null) {
            // get index of first visible item in list
            int listIndex = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for example while the list is
            // empty, and is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor ed = p.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // also save playlist state and current track
                        ed.putString("playerState", playlist.playbackState.name());
                        // currentTrack is -1 when no track is selected.
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit rather than apply, so the values are written before the caller goes
                    // on.
                    ed.commit();
                }
            }
        }
    }

    /**
     * May be called from lookup callbacks. It clears the task and pending item at once and posts
     * all dialog work to radioHandler, which runs it on the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        // radioHandler is final and set at construction, so the post always happens.
        if (radioHandler != null) {
            radioHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so a later showDialog(3)
                    // builds it anew.
                    removeDialog(3);

                    // Runs for real lookup results: any non-null info that is not the object
                    // TrackInfo.empty() returns.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        // we have ShoutCast info; add it to the title and summary
                        String lineSeparator = System.getProperty("line.separator");
                        // For example, item "Jazz 24" and song "Blue in Green" give "Jazz 24", two
                        // line separators, then "Blue in Green"; an empty song title leaves just
                        // the item title.
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0?
                                item.title + lineSeparator +
                                        lineSeparator + trackInfo.getSongTitle() :
                                item.title;
                        // A non-zero status is reported as online and zero as offline.
                        String summaryTag = getString(trackInfo.status != 0?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        // Builds five lines: status, current and unique listeners, peak, maximum
                        // and bitrate.
                        trackInfoShoutcast = summaryTag + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(trackInfo.currentListeners),
                                        Integer.valueOf(trackInfo.uniqueListeners)) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(trackInfo.peakListeners)) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(trackInfo.maxListeners)) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
                    } else {
                        // no track info available; display only track title
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always empty here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New content starts at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) triggers onPrepareDialog, which fills the view from the fields
                    // just set.
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Static bridges let the separate Radio112089Closure classes reach private members; the clear
     * helpers return the cleared value so they can be used inside expressions.
     */
    static void showTrackInfo(Radio112089 radio, AudioItem item, TrackInfo trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    static int clearTrackInfoScrollY(Radio112089 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Radio112089 radio) {
        radio.pendingTrackInfoItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio112089 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    /**
     * The time view is looked up lazily and cached; a layout without it is ignored.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * statusText is set even when no title view exists, so the text still reaches saved state.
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
     * With a menu item, the refresh action view expands now; without one the request is remembered
     * and onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            // start the animation once the menu item exists
            refreshInProgress = true;
        }
    }

    /**
     * Always clears the pending flag, even when there is no menu item.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    private void startBlinking() {
        if (blinkRunner != null) {
            blinkRunner.start();
        }
    }

    /**
     * The time text is forced visible after stopping, since the blink may have left it hidden.
     */
    private void stopBlinking() {
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the seek bar and time text back to zero; the seek bar is looked up lazily.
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

    private static boolean isSeekBarUpdateEnabled() {
        return false;
    }

    private static boolean isTimeTextUpdateEnabled() {
        return true;
    }

    private static boolean isTrackTitleUpdateEnabled() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the service's
     * cache path.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Applies a newly loaded playlist to the audio service, keeping the service's current track.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        // Hands a newly loaded playlist to the service while keeping the track the service is on.
        // With no service playlist the new one is set directly. If the service playlist matches
        // this.playlist, no index is carried over; if it is not the same as newPlaylist, the
        // method returns without touching the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // matches is checked against this.playlist, the list being replaced, and isSameAs
                // against the new one.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Starts from the service playlist's own index and keeps it if that row still
                    // holds the service's current item.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    // Otherwise newPlaylist is searched for the current item, first as an item and
                    // then by URI. For example, service index 2 holds B while the current item is
                    // A, and A sits at 5 in newPlaylist, so index 5 is used; if A is found nowhere
                    // the index is -1.
                    if (currentTrackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An invalid index such as -1 leaves newPlaylist's own index in place.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The playback state is copied from the service so the rows show the right status.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached whenever a service and a new playlist exist, except after the early return
            // above.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present, adds the URI for remote
     * items, falls back to the URI when there is no title, and formats the text into listening_to.
     * For example, title "Song", artist "Band", no album and year "1999" give "Song (Band, 1999)";
     * with none of the three the result is just "Song".
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            // if item has a title, use it; otherwise use its URI
            if (item.title != null && item.title.length() > 0) {
                String title = item.title;
                String detail = title;
                boolean ensemble, performer, virtuoso;
                ensemble = item.artist != null && item.artist.length() > 0;
                performer = item.album != null && item.album.length() > 0;
                virtuoso = item.year != null && item.year.length() > 0;
                // Parentheses appear only when at least one of artist, album or year is present;
                // the parts are joined with commas in that order.
                if (ensemble || performer || virtuoso) {
                    detail += " ";
                    detail += "(";
                    if (ensemble) {
                        detail += item.artist;
                        if (performer) {
                            detail += ", ";
                            detail += item.album;
                        }
                        if (virtuoso) {
                            detail += ", ";
                            detail += item.year;
                        }
                    } else {
                        // Without an artist the list starts at the album, or holds the year alone.
                        if (performer) {
                            detail += item.album;
                            if (virtuoso) {
                                detail += ", ";
                                detail += item.year;
                            }
                        } else if (virtuoso) {
                            detail += item.year;
                        }
                    }
                    detail += ")";
                }
                // Remote items also carry their URI after a space.
                if (item.isRemote()) {
                    if (detail.length() > 0) {
                        detail += " ";
                    }
                    detail += item.uri;
                }
                text = detail;
            } else if (item.uri != null && item.uri.length() > 0) {
                // Without a title the URI alone is used; with neither, the text stays empty.
                text = item.uri;
            }
        }
        // Every path formats its text into listening_to, including an empty text.
        return getString(R.string.listening_to, text);
    }

    /**
     * False for a null URL, so a null URI never starts a live-stream lookup.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A null telephony service counts as having a phone; PHONE_TYPE_NONE means a device with no
     * phone radio.
     */
    private boolean hasCellularPhone() {
        TelephonyManager phone = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return phone == null ||
                phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the three RingtoneManager types are accepted.
     */
    private String getSoundTypeName(int ringtone) {
        int typeNameId;
        switch (ringtone) {
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            default:
                // Every caller in this class passes one of the three types, so this throw is
                // reached only by some other value.
                throw new IllegalArgumentException("Invalid type: " + ringtone);
        }
        return getString(typeNameId);
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A textColor of -1 reads the colour from the toolbar theme. The resulting normalColor tints
     * the play, pause and stop icons with SRC_IN, which replaces their colour while keeping their
     * shape, and it colours the title and time text.
     */
    private void applyToolbarColors(int textColor) {
        // get text color
        if (textColor == -1) {
            // get original text color from theme
            int toolbarTheme = ThemeUtils.getThemeResId(
                    this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute is unset; normalColor then keeps its earlier
            // value.
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
                this.normalColor = textColor;
            }
        } else {
            normalColor = textColor;
        }
        // get text color for theme
        toolbarTextColor = normalColor;
        int toolbarTheme = ThemeUtils.getThemeResId(
                this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // toolbarTextColor is the theme accent and falls back to normalColor when there is no
            // toolbar theme.
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarTheme), normalColor);
        }
        // set text color as filter for player controls
        ImageView controlView = (ImageView)findViewById(R.id.play);
        // Each control is tinted only if it exists in the inflated layout.
        if (controlView != null) {
            controlView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        controlView = (ImageView)findViewById(R.id.pause);
        if (controlView != null) {
            controlView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        // set also all text itself
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(normalColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(normalColor);
        }
        controlView = (ImageView)findViewById(R.id.stop);
        if (controlView != null) {
            controlView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Before API 23 writing settings needs no runtime grant, so the check is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Remembers the pending request, then asks the user. OK opens the system screen for this
     * package with request code 50, and the chain resumes in onActivityResult; the negative button
     * or cancel clears the pending state.
     */
    private void requestWriteSettingsPermission(int pendingStorageRequest, int itemIndex) {
        // ask for permission to write system settings
        pendingPermissionRequest = pendingStorageRequest;
        pendingPermissionType = itemIndex;
        // The rationale dialog routes both buttons to one listener; only BUTTON_POSITIVE goes on.
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        switch(choice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // open the settings screen for this package
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.galravik.usanycradio"));
                                // 50 is the request code that onActivityResult matches.
                                startActivityForResult(intent, 50);
                                // we need to continue on return
                                break;
                            default: // BUTTON_NEGATIVE, etc.
                                // clear state data
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // clear state data
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    /**
     * The storage request code is the sound type code (1 ringtone, 2 notification, 3 alarm); on a
     * grant the track at pendingPermissionType is set as that sound. The pending state is cleared
     * afterwards for every request code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int permissionRequest,
                                           String[] permissions, int[] grantResult) {
        switch (permissionRequest) {
            case 1:
                // An empty result array, as from an interrupted request, counts as not granted.
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    // user granted external storage permission; continue
                    setTrackAsSound(pendingPermissionType,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    // user granted external storage permission; continue
                    setTrackAsSound(pendingPermissionType,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    // user granted external storage permission; continue
                    setTrackAsSound(pendingPermissionType,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(permissionRequest, permissions, grantResult);
                break;
        }
        // clear state data
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * The write-settings screen returns no useful result code, so the grant is checked directly on
     * return; the storage step goes on only when both pending values are still set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50:
                // the settings screen does not return a result; check for permission on return
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1
                            && pendingPermissionType != -1) {
                        // Resumes the chain where it stopped, with the same request code and
                        // index.
                        requestStoragePermissionAndSet(pendingPermissionRequest,
                                pendingPermissionType);
                    }
                } else {
                    // WRITE_SETTINGS permission was not granted; clear state data
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records the pending request first, since the rationale dialog and the permission result need
     * it later. With storage already granted, the sound is set at once and the state cleared.
     * Otherwise a rationale is shown when the platform asks for one, or the request goes straight
     * out with requestCode so onRequestPermissionsResult can map it back.
     */
    private void requestStoragePermissionAndSet(final int requestCode, final int itemIndex) {
        // see if we have permission to write to external storage and ask if not
        pendingPermissionRequest = requestCode;
        pendingPermissionType = itemIndex;
        // On platforms with install-time permissions this check reports the permission as granted.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // Codes 1, 2 and 3 map to the ringtone, notification and alarm types, here and in
            // onRequestPermissionsResult.
            switch(requestCode) {
                case 1:
                    setTrackAsSound(itemIndex,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(itemIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(itemIndex,
                            RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // clear state data
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        } else {
            // we don't have SD card write permission; seek user's permission to do so
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // shouldShowRequestPermissionRationale is true after an earlier refusal, so the
                // reason is explained before asking again.
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        switch(choice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingPermissionRequest at click time, when it still
                                // holds requestCode unless it has been cleared in the meantime.
                                ActivityCompat.requestPermissions(Radio112089.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // fall through and treat like no permission
                            default:
                                // clear state data
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // clear state data
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
            } else {
                // Without a rationale the system dialog opens directly, and its answer arrives in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
    }

    /**
     * The same listener handles OK and cancel and tells them apart by the button constant it
     * receives.
     */
    private void showPermissionRationale(String message,
                                         android.content.DialogInterface.OnClickListener okClickListener,
                                         android.content.DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        // create().show() displays the dialog at once; no reference to it is kept.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Null or empty messages are ignored; otherwise the cached toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and then reused.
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
     * The playlist is passed through the manager's static setCurrentPlaylist, not through the
     * intent; only the file name travels as an extra.
     */
    private void savePlaylist() {
        Intent playlistIntent =
                new Intent("com.galravik.usanycradio.Radio112089.PlaylistManager.action.SAVE",
                        null, this, Radio112089_PlaylistManager.class);
        playlistIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME",
                "Radio112089_playlist.json");
        Radio112089_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Builds an empty playlist with the same path and modes as the direct build in onCreate, hands
     * it to the manager, and sends the track resource ids to expand into it. SAVE_AFTER_EXPANDING
     * asks the manager to store the result, and the spinner runs until the EXPANDED or error
     * broadcast.
     */
    private void expandPlaylist() {
        Intent playlistIntent =
                new Intent("com.galravik.usanycradio.Radio112089.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Radio112089_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio112089/radio_playlist_484517_504518_112089";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        // The built playlist is placed in the manager before the request; the EXPANDED handler
        // reads getCurrentPlaylist afterwards.
        Radio112089_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        playlistIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio112089_track_files);
        playlistIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio112089_track_titles);
        playlistIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio112089_track_descriptions);
        playlistIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio112089_track_types);
        playlistIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME",
                "Radio112089_playlist.json");
        playlistIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        // Called last so the spinner runs from the moment the request is sent.
        startRefreshAnimation();
    }

    private void refreshPlaylistAdapter() {
        if (playlistView == null) {
            return;
        }
        // The adapter is created once; later calls only swap its playlist, so the view keeps its
        // state.
        if (playlistView.getAdapter() == null) {
            // adapter hasn't been created
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_radio112089);
            playlistView.setAdapter(adapter);
        } else {
            // get adapter and ask it to update itself
            PlaylistAdapter list = (PlaylistAdapter) playlistView.getAdapter();
            // Only PlaylistAdapter is ever set on this view in this class, so the cast holds.
            if (list != null) {
                list.setPlaylist(playlist);
            }
        }
        // Restoring the saved scroll after each swap keeps the list at the last saved row.
        restoreScrollPosition();
        // Autoplay needs both a playlist and a bound service; otherwise the flags are kept for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            boolean isPlayingThisPlaylist;
            if (autoPlayTrackIndex >= 0) {
                isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // A requested track plays only when the service is stopped, or paused on another
                // playlist. For example, a service paused on this playlist keeps its place, while
                // a stopped service plays the requested index.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    // auto play track if stopped or if paused while playing another playlist
                    playTrackAt(autoPlayTrackIndex);
                }
                // The request is spent after one attempt, whether or not it played.
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    // auto play track if stopped or if paused while playing another playlist
                    playTrackAt(0);
                }
            } else {
                // With no request and nothing pending, the method ends here.
                return;
            }
            // Reached after either autoplay branch, so autoplay is tried only once.
            autoPlayPending = false;
        }
    }

    /**
     * The manager gets the file name and a max age in milliseconds; its answer arrives as
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long cacheAge) {
        Intent playlistIntent =
                new Intent("com.galravik.usanycradio.Radio112089.PlaylistManager.action.LOAD",
                        null, this, Radio112089_PlaylistManager.class);
        playlistIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME",
                "Radio112089_playlist.json");
        // For example, onCreate and onRestart pass 86400000, which is one day, while onCreate
        // passes 0 when track info was open.
        playlistIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheAge);
        startService(playlistIntent);
    }

    @Override
    public void onTrackClick(int index) {
        // Negative indexes from the adapter are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // Task that updates the cache states of the playlist items
    final class PlaylistCacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        /**
         * Reconciles each playlist item's cache record with the files on disk and with what the
         * service is playing, on a background thread. It returns whether anything changed so
         * onPostExecute can redraw the list. activity must be set before execute, because
         * doInBackground reads its fields at once.
         */
        Radio112089 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            Radio112089 old = activity;
            Playlist currentPlaylist = old.playlist;
            boolean stateUpdated = false;

            // Without a playlist or a bound cache service nothing is checked, and the result is
            // false.
            if (currentPlaylist != null && old.audioCacheService != null) {
                // checkFiles turns on the disk checks; with it off, no cached flag counts as
                // confirmed.
                boolean checkFiles = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (old.audioService != null) {
                    boolean playlistIsPlaying = old.playlist.isSameAs(old.audioService.getPlaylist());
                    // When this playlist is not the service's, currentItem is AudioItem.empty(),
                    // and the current-track update below is skipped.
                    AudioItem currentItem = playlistIsPlaying?
                            old.audioService.getCurrentItem() : AudioItem.empty();
                    int len = old.playlist.size();
                    // The loop also stops on cancellation between items.
                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem item = old.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            // isSameAs against currentItem decides which row is the service's
                            // current one.
                            boolean isCurrentFile = item.isSameAs(currentItem);
                            if (old.audioCacheService.isCached(fileName)) {
                                CacheItem cacheItem = old.audioCacheService.getCacheItem(fileName);
                                // Flagged items whose file cannot be confirmed lose the flag. For
                                // example, with checkFiles false the test is true, so every
                                // flagged item is unflagged.
                                if (cacheItem.cached) {
                                    if (!(checkFiles && old.cacheFileExists(cacheItem.fileName))) {
                                        old.audioCacheService.setItemFlag(fileName, false);
                                        stateUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED item without the flag is flagged when its file
                                    // exists and checks are on; otherwise it goes back to NONE.
                                    if (checkFiles && old.cacheFileExists(cacheItem.fileName)) {
                                        old.audioCacheService.setItemFlag(fileName, true);
                                    } else {
                                        // file is missing; reset its state
                                        old.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    stateUpdated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download, QUEUED items that are downloadable and not
                                // live streams start downloading. A PLAYING or STREAMING record on
                                // a row that is not the service's current item becomes STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // start downloading queued items that are not live streams
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        old.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsPlaying || !isCurrentFile)) {
                                    // item is marked as playing but isn't; mark it as stopped
                                    old.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                    stateUpdated = true;
                                }
                            }
                            // for playing track, update status with current playing status
                            if (playlistIsPlaying && isCurrentFile) {
                                CacheItem.CacheState audioState;
                                // The current row gets STREAMING or PLAYING while playing and
                                // PAUSED while paused; in any other state it is left as it is.
                                if (old.audioService.isPlaying()) {
                                    audioState = old.audioService.isStreaming()?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                } else if (old.audioService.isPaused()) {
                                    audioState = CacheItem.CacheState.PAUSED;
                                } else {
                                    // continue skips the status write when the current track is
                                    // neither playing nor paused.
                                    continue;
                                }
                                old.audioCacheService.setItemStatus(fileName,
                                        audioState);
                                stateUpdated = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file reconciliation runs.
                    int len = old.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem item = old.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            if (old.audioCacheService.isCached(fileName)) {
                                CacheItem cacheItem = old.audioCacheService.getCacheItem(fileName);
                                if (cacheItem.cached) {
                                    // A flagged item with a confirmed file needs no change and is
                                    // skipped.
                                    if (checkFiles && old.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    old.audioCacheService.setItemFlag(fileName, false);
                                } else {
                                    // Items without the flag that are not DOWNLOADED have nothing
                                    // to reconcile and leave stateUpdated unchanged.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (checkFiles && old.cacheFileExists(cacheItem.fileName)) {
                                        old.audioCacheService.setItemFlag(fileName, true);
                                    } else {
                                        // file is missing; reset its state
                                        old.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                stateUpdated = true;
                            }
                        }
                    }
                }
            } else if (old.playlist != null) {
                AudioCacheService cacheService = old.audioCacheService;
            }

            return stateUpdated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean updated) {
            // A cancelled task, no change, or a missing list means no redraw.
            if (!isCancelled() && updated && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Every message is ignored unless the service holds this playlist. STATE_CHANGED drives the
     * buttons, blinking and title; POSITION_CHANGED updates the seek bar and time;
     * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR puts the message into the title;
     * TRACK_CHANGED changes nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // if we're not playing this playlist, we can safely ignore service state changes
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.galravik.usanycradio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.galravik.usanycradio.extra.STATE");
                intent.getIntExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for any
                // other value, including null.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows pause early, stops blinking and zeroes the progress while
                    // the new title is shown.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the progress, shows play and clears the title unless it
                    // already holds the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // if current status text was set by track currently playing, clear it up
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Clearing goes through setTrackTitle, so statusText is cleared too.
                            setTrackTitle("");
                        }
                        break;
                    // Playing restarts the one-second ticker through updatePlaybackUi and makes
                    // the time text steady again.
                    case Playing:
                        isSeekBarUpdateEnabled();
                        isTimeTextUpdateEnabled();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // update status for each item in the adapter
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                // The rows are redrawn so each one shows the new playback state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galravik.usanycradio.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0; the seek bar moves only when it has been
                // looked up.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    // update text view only
                    isTimeTextUpdateEnabled();
                    int position = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isTrackTitleUpdateEnabled();
                // update track title view; if title is blank, put "No track" there
                String nowPlayingText = intent.getStringExtra("com.galravik.usanycradio.extra.NOW_PLAYING_TEXT");
                // A blank title becomes no_track. When the service is stopped and the title is not
                // already no_track, the title is cleared instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    // player was stopped; clear the title
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.galravik.usanycradio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.galravik.usanycradio.broadcast.ERROR".equals(action)) {
                // get error; update only if available
                String error = intent.getStringExtra("com.galravik.usanycradio.extra.ERROR_MESSAGE");
                // A message-less error leaves the title unchanged.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galravik.usanycradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both install the manager's current playlist; only LOADED saves it back
     * and refreshes the playback UI. NOT_LOADED falls back to expandPlaylist, SAVED does nothing,
     * and ERROR stops the spinner when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Each action string matches one that onStart added to the filter.
            if ("com.galravik.usanycradio.Radio112089.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist newPlaylist;
                // Computed before playlist is replaced: true when the service has no playlist or
                // holds the previous one, so the service is switched to the new one afterwards.
                boolean switchingMode = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode;
                repeatMode = Playlist.RepeatMode.OFF;
                // Repeat is forced to OFF and shuffle to getPlaylistMode on every loaded playlist,
                // whatever the file held.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The loaded playlist comes from the manager's static holder, not from the intent.
                newPlaylist = Radio112089_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylistToService keeps the service on its current track before the
                    // list is redrawn.
                    applyPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    // Right after loading, the playlist is written back under the same file name.
                    savePlaylist();
                    // This repeats the handoff when the service held no playlist or the previous
                    // one.
                    if (switchingMode) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekBarUpdateEnabled();
                    isTimeTextUpdateEnabled();
                    // update UI
                    updatePlaybackUi();
                    // if we're paused on current track, blink the time display
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Blinking marks a paused track after loading.
                        startBlinking();
                    }
                    isCacheEnabled();
                }
            } else if ("com.galravik.usanycradio.Radio112089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand and load playlist from track list if it isn't loaded
                expandPlaylist();
            } else if ("com.galravik.usanycradio.Radio112089.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist newPlaylist;
                // Same switch check as for LOADED.
                boolean switchingMode = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode;
                repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                newPlaylist = Radio112089_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    if (switchingMode) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                // The spinner stops even when no playlist came back.
                stopRefreshAnimation();
            } else if (!"com.galravik.usanycradio.Radio112089.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.galravik.usanycradio.Radio112089.PlaylistManager.broadcast.ERROR".equals(action)) {
                // get the error status
                String stringStatus = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    // The STATUS extra must be a PlaylistStatus name, or valueOf throws.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stringStatus);
                    switch(playlistStatus) {
                        // Only ERROR_EXPANDING stops the spinner; other error statuses leave it
                        // running.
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
     * Links the activity to AudioService: it refreshes the UI, reconciles the playlists and runs
     * the deferred autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a ServiceBinder whose serviceRef yields the AudioService; get() may
            // return null, and the checks below allow for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // serviceBound becomes true even when get() returned null.
            serviceBound = true;
            isTimeTextUpdateEnabled();
            // update UI
            updatePlaybackUi();

            // if we're paused on current track, blink the time display
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A paused track of this playlist starts blinking again after reconnecting.
                startBlinking();
            }
            // A non-empty service playlist that isSameAs this one is adopted, so the activity and
            // the service share one object with its index and modes. A missing or empty one is
            // replaced by this playlist, and a different non-empty one is left as it is.
            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist != null
                        && oldPlaylist.size() != 0) {
                    if (playlist.isSameAs(oldPlaylist)) {
                        // playlist is the same even if its options have changed
                        playlist = oldPlaylist;
                        // setAutoPlay receives isCacheEnabled(), which returns false.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        // update display
                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null) {
                            // The adapter shows the adopted object, so row states follow the
                            // service.
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                } else {
                    // player did not have a playlist; set it now to be current playlist
                    audioService.setPlaylist(playlist);
                    // A service without a playlist takes this one, again with autoplay set from
                    // isCacheEnabled().
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();
                // play requested track if any was given
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isPlayingThisPlaylist())) {
                        // auto play track if stopped or if paused while playing another playlist
                        playTrackAt(0);
                    }
                    // autoPlayPending is cleared even when track 0 was not played.
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * Obtains the cache service the same way as the audio connection, then selects the shared
     * "audio_cache.dat" and calls mergeAndDelete with this activity's cache file name.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The field is set first, so later cache actions see a bound service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio112089_cache.dat");
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A disconnect clears the bound flag and cacheConnection; audioCacheService keeps its
            // last reference.
            cacheServiceBound = false;
            cacheConnection = null;
            isCacheEnabled();
        }
    };

    // blinks the current time text while playback is paused
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick shows or hides the time text and flips the flag, so one blink spans
                // two ticks.
                int visible = (progressBlinkVisible? View.VISIBLE : View.INVISIBLE);
                currentTimeView.setVisibility(visible);
                progressBlinkVisible = !progressBlinkVisible;
            }
        }
    });

    /**
     * Ticker for the playback position. It reads the service position, shows it, and posts itself
     * again after one second only while the service is playing, so it ends when playback stops or
     * pauses.
     */
    private Runnable progressRunner = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has none; the time then shows "0:00" and
                    // the seek bar receives -1.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // update seekbar again in a bit
                    if (audioService.isPlaying()) {
                        // While a seek bar exists, the next tick is posted on it.
                        seekBar.postDelayed(progressRunner, 1000L);
                    }
                } else {
                    // update text view only
                    isTimeTextUpdateEnabled();
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    // update view again in a bit
                    if (audioService.isPlaying()) {
                        // Without a seek bar, the next tick is posted on the time view.
                        currentTimeView.postDelayed(progressRunner, 1000L);
                    }
                }
            }
        }
    };

}
