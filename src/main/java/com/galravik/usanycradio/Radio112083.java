/*
 * Drives a radio screen that shows a playlist of stations in a RecyclerView and controls playback
 * by binding to AudioService and sending it play, pause, stop, previous and next intents. When the
 * playlist is expandable, Radio112083_PlaylistManager loads, expands and saves it, and answers
 * with local broadcasts. PlaylistManagerReceiver turns those broadcasts into a new playlist, syncs
 * it with the service and redraws the list. AudioServiceReceiver and a one-second progressUpdater
 * keep the title, time text and play/pause buttons in step with the service, but only while the
 * service is playing this same playlist. Context-menu entries add a track info dialog filled by
 * background tasks, sharing, cache downloads, and setting a track as a system sound once the
 * needed permissions are granted. onStart sets up the receivers and the service binding, and
 * onStop tears them down, so most UI updates only happen between those two calls.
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
 * The same instance handles control-button clicks, row taps and row context menus; refreshList
 * passes this object to PlaylistAdapter for all three roles.
 */
public class Radio112083 extends AndromoActivity
                      implements View.OnClickListener,
                                 PlaylistAdapter.TrackClickListener,
                                 PlaylistAdapter.ItemContextMenuListener
{
    public Radio112083() {
        super();
    }

    private static boolean enabled = true;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * One static helper is shared by every instance of the screen; isParentReachable asks it with
     * the "material" key each time the base activity checks navigation.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Set only by onToolbarSwatchReady when it receives a swatch colour other than -1, and used as
     * the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * themeColor tints the play, pause and stop icons and the title and time text. applyThemeColor
     * overwrites it and then copies it into resolvedThemeColor, which the toolbar theme's accent
     * colour replaces when such a theme exists.
     */
    private int themeColor = -536870913;
    private int resolvedThemeColor = -536870913;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio112083_activity_title);
    }

    @Override
    public void onTrackClick(int index) {
        // A negative index means the tap has no playlist position, so nothing happens. Otherwise
        // playTrackAt moves the playlist cursor and, if the adapter has an item there and the
        // service is bound, starts playback of that index.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action and its item
     * id carries the playlist index, which onContextItemSelected reads back with getGroupId and
     * getItemId. Track info is offered only when the item exists.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            String title;
            if (item != null) {
                title = item.title;
                menu.setHeaderTitle(title);
                menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also needs a phone radio, so tablets without telephony never see it. With
            // the allow flags as set at declaration, only the track info and share entries are
            // added.
            if (ringtoneAllowed && isCellularAvailable()) {
                menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the broadcast manager must exist before onStart registers receivers,
        // and the RecyclerView and its layout manager must be in place before refreshList or
        // restoreListPosition run from the playlist paths below.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio112083_activity_title);

        // The stub is replaced by radio_controls. Passing NO_ID keeps the inflated layout's own id
        // instead of giving it a new one. If inflation yields no view, the stub is hidden.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }
        // Buttons missing from the layout get no listener; updateControls looks up the play and
        // pause buttons again when these fields are still null.
        playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // RecyclerView initialization
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Create and set layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 means the station accent colour has not been fetched yet. The value is later passed
        // to StationNames.getStationName to build the fallback share text.
        if (accentColor == -1) {
            accentColor = StationNames.getAccentColor(this);
        }

        // Becomes true when a track info dialog was showing or still being fetched before
        // recreation; it makes the playlist reload below ask for a max age of 0 instead of 24
        // hours.
        boolean getTrackInfo = false;

        // Restores what onSaveInstanceState wrote under the same keys. A restored statusText is
        // put back into the title view at once, so the last status or error survives rotation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            getTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null pending item means a track info fetch was under way. It is kept so that
            // onPrepareDialog can start a new fetch for it when the progress dialog is shown
            // again.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                getTrackInfo = true;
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
            startRefreshWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean autoPlay = false;

        // AutoPlayTrack names a track to start once both the service and the playlist are ready,
        // and -1 means none. A launch from the notification sets autoPlay, which turns off the
        // default start of track 0.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            autoPlay = intent.getBooleanExtra("fromNotification", false);
        }
        // The default auto-play of the first track is armed only on a fresh start that did not
        // come from the notification. For example, a rotation brings a saved state, so it stays
        // false.
        autoPlayPending = savedInstanceState == null && !autoPlay ? true : false;

        // If the playlist manager is already loading or expanding (for example after a rotation),
        // no new request is sent; the broadcast from that work will deliver the playlist to
        // PlaylistManagerReceiver.
        if (!Radio112083_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio112083_track_types, R.array.Radio112083_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 24 * 3600 * 1000 = 86,400,000 ms, so a saved playlist up to a day
                // old can be reused. It drops to 0 while a track info dialog is involved.
                long expiryPeriodMillis = showingTrackInfo || getTrackInfo ? 0L : 24 * 3600 * 1000L;
                loadPlaylist(expiryPeriodMillis);
            } else {
                // A playlist that needs no expanding is built straight from the resource arrays,
                // using the same path and modes as expandPlaylist, and shown immediately without
                // any broadcast round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio112083/radio_playlist_484517_504518_112083";
                expander = expander.withResources(this, R.array.Radio112083_track_files,
                        R.array.Radio112083_track_titles, R.array.Radio112083_track_descriptions,
                        R.array.Radio112083_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // With manager work already running on a fresh launch, the refresh flags are
            // recomputed here. After recreation they were already restored from the bundle, so
            // they are left alone.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio112083_track_types, R.array.Radio112083_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the options menu does not exist yet, startRefreshAnimation only sets
            // startRefreshWhenReady, and onCreateOptionsMenu starts the animation later.
            if (Radio112083_PlaylistManager.isExpanding(this)) {
                // if we have been in the middle of expanding, make sure the action shows progress
                startRefreshAnimation();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream rather
        // than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            startRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColor take its colour from the toolbar theme.
        // onToolbarSwatchReady calls it again later with the swatch's text colour.
        applyThemeColor(-1);
    }

    /**
     * Creates the two managed dialogs once per id. Their content is filled in or refreshed in
     * onPrepareDialog every time showDialog is called, and any other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in a field so that onPrepareDialog can fill its
                // sections and onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo. Without that, the next
                // onSaveInstanceState would record the dialog as open and onPrepareDialog would
                // fill it again.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
            }
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner interrupts the running info task and forgets the pending
                // item. removeDialog discards this dialog, so the next showDialog builds a fresh
                // one. Nothing happens here if no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each section (artist, album, year, stream status, description) shows its heading,
            // divider line and text only when its string is non-empty; otherwise all three views
            // are set to GONE.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                // showTrackInfo always sets artist, album and year to empty strings, so after a
                // fetch these three sections end up hidden; they show only when values restored
                // from a bundle are non-empty.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                // The stream status text is the multi-line statusLabel from showTrackInfo. It is
                // empty when the fetch returned empty info, which hides this section.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                // The description comes from the item itself rather than from the fetch, so it
                // shows even when stream metadata could not be read.
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the saved scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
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
            }
        } else if (id == DIALOG_PROGRESS) {
            // Showing the progress dialog is what starts the fetch. The pending item selects a
            // shoutcast, asset or remote task, and every path either leaves one task running in
            // infoTask or posts a runnable to the handler.
            AudioItem item = pendingItem;
            if (item != null) {
                // Live streams are queried only when their uri differs from lastBadHtml. For
                // example, if the uri equals lastBadHtml, the fetch is skipped and showTrackInfo
                // runs at once with empty info.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        // The listener is built with this activity and the item and is handed to
                        // the task; the task result reaches the dialog through it.
                        Radio112083Closure15 listener = new Radio112083Closure15(this, item);
                        ShoutcastInfoTask streamTask = new ShoutcastInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo.empty());
                    return;
                }
                pendingItem = item;
                Radio112083Closure16 listener = new Radio112083Closure16(this, item);
                // Files shipped as assets are opened from the APK through a file descriptor. Any
                // other item is fetched with RemoteInfoTask using its uri.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String uri = item.uri;
                        // The asset path is built from the playlist folder and the uri. For
                        // example, folder "radio" and uri "a.mp3" give "radio/a.mp3", while a null
                        // or empty folder leaves "a.mp3".
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // openFd throws IOException when the asset cannot be opened. The task and
                        // pending item are then cleared, so no stale fetch is resumed, and a
                        // runnable built with the item is posted instead.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Radio112083Closure17(this, item));
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, for example a spinner restored after its fetch already
            // finished, no task starts and a runnable is posted to the handler instead.
            if (handler != null) {
                handler.post(new Radio112083Closure18(this));
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read again on every start, so a change made in settings
        // takes effect when the user returns.
        playerMode = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bindService call while a bind is in flight;
        // onServiceConnected then sets serviceConnected. BIND_AUTO_CREATE creates the service if
        // it is not running.
        if (!serviceConnected && !serviceBinding) {
            // establish communication with AudioService only if we are not already connected to it
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.galravik.usanycradio.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // subscribe to AudioService broadcasts
        if (audioReceiver == null) {
            // Each receiver is registered only while its field is null. onStop unregisters it and
            // nulls the field, so repeated start/stop cycles never register the same receiver
            // twice.
            IntentFilter intentFilter = new IntentFilter("com.galravik.usanycradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galravik.usanycradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galravik.usanycradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galravik.usanycradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        // subscribe to SetRingtoneService broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galravik.usanycradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        // subscribe to PlaylistManager broadcasts
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galravik.usanycradio.Radio112083.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galravik.usanycradio.Radio112083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galravik.usanycradio.Radio112083.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galravik.usanycradio.Radio112083.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galravik.usanycradio.Radio112083.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // audioService is cleared only in onDestroy, so on a restart the UI can be refreshed from
        // the previous service reference before the new binding connects.
        updateNowPlayingUi();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // -1 means the swatch gave no toolbar colour, and the controls keep their background. The
        // text colour is always forwarded, and applyThemeColor treats -1 the same way by falling
        // back to the theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row is stored on every pause, so restoreListPosition can return
        // to it after a restart, a rotation or a new playlist.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // A save is skipped while the manager is saving or expanding; expandPlaylist already asks
        // it to save once expansion ends.
        if (playlistExpandable && !Radio112083_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling interrupts the cache sync so that it stops between items; onPostExecute then
        // skips the list redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are reset so that the next onStart binds again.
        if (serviceConnected) {
            unbindService(playerConnection);
            serviceConnected = false;
            serviceBinding = false;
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
        // Removing the runnable stops the one-second progress loop. The title and seek bar
        // references are dropped, so they are looked up again the next time they are used.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;

        // This also clears startRefreshWhenReady, so a refresh requested while stopped is not
        // replayed by the next onCreateOptionsMenu.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancelling interrupts the running track info fetch so that its result does not arrive
        // after this activity is gone.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen, the manager's stored status decides the work. EXPANDED triggers
        // a fresh expand, SAVED reloads with the 24-hour max age, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio112083_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long expiryPeriodMillis = 24 * 3600 * 1000L;
                loadPlaylist(expiryPeriodMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState (Bundle outState) {
        super.onRestoreInstanceState(outState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is stored only while a fetch is in flight. onCreate reads its presence
        // as a reason to reload with a max age of 0.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view at save time, because the field only
        // holds the value restored in onCreate or reset in showTrackInfo.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startRefreshWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        // Set while the system retains state across a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu,  menu);
        // Share is forced into the toolbar with its own icon. When sharing is disabled the item is
        // removed from the inflated menu.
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
        // The refresh item exists only for expandable playlists. Keeping it in refreshItem lets
        // start and stop of the refresh animation expand or collapse its action view, and a start
        // requested before the menu existed is applied here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startRefreshWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (itemId == R.id.refresh) {
            // The scroll position is saved before expanding, because the playlist that comes back
            // replaces the adapter data and refreshList restores the position from preferences.
            saveListPosition();
            expandPlaylist();
            String eventName = getEventName();
            String activityTitle = getActivityTitleForAnalytics();
            handled = true;
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.repeat_mode_single) {
            // Repeat modes are marked handled only when a playlist exists; otherwise the item
            // falls through to the base class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.shuffle_mode_off) {
            // The shuffle cases leave handled false, so after the mode changes the base class also
            // receives the item.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.share) {
            // The share text prefers the service's now-playing text, skipping the no_track
            // placeholder, and appends the uri for remote items. Next comes describeItem for this
            // playlist's current track, and last the station name.
            String msg = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    msg = getString(R.string.listening_to, title);
                }
                AudioItem currItem = audioService.getCurrentItem();
                if (currItem != null && currItem.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += currItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem curItem = playlist.getCurrentItem();
                msg = describeItem(curItem);
            }
            if (msg.length() == 0) {
                String stationName = StationNames.getStationName(this, accentColor);
                msg = getString(R.string.listening_to, stationName);
            }
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
            this.startActivity(intent);
            handled = true;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds "listening to" text from an item. Example: title "Morning", artist "Host", year
     * "1999", no album gives "Morning (Host, 1999)"; a remote item then gets " " and its uri
     * appended. With an empty title only the uri is used, without the brackets.
     */
    private String describeItem(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean anyAlbumInfo = false;
                boolean showAlbum = album != null && album.length() > 0;
                anyAlbumInfo |= showAlbum;
                boolean showArtist = artist != null && artist.length() > 0;
                anyAlbumInfo |= showArtist;
                boolean showYear = year != null && year.length() > 0;
                anyAlbumInfo |= showYear;
                // The bracket opens only if at least one of album, artist or year is non-empty.
                // The album leads when present, then the artist, then the year, separated by ", ".
                if (anyAlbumInfo) {
                    title += " (";
                }
                if (showAlbum) {
                    title += album;
                    if (showArtist) {
                        title += ", " + artist;
                    }
                    if (showYear) {
                        title += ", " + year;
                    }
                } else if (showArtist) {
                    title += artist;
                    if (showYear) {
                        title += ", " + year;
                    }
                } else if (showYear) {
                    title += year;
                }
                if (anyAlbumInfo) {
                    title += ")";
                }
                boolean isRemote = item.isRemote();
                if (isRemote) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                s = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    s = item.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to string, even when s stayed empty
        // because the item was null or had no title or uri.
        return getString(R.string.listening_to, s);
    }

    /**
     * Group ids double as action codes in onContextItemSelected, while item ids carry the row
     * index. onCreateItemContextMenu adds only groups 1, 2, 3, 4 and 6; the cache groups are also
     * handled there.
     */
    static final int MENU_GROUP_RINGTONE = 1;
    static final int MENU_GROUP_NOTIFICATION = 2;
    static final int MENU_GROUP_ALARM = 3;
    static final int MENU_GROUP_SHARE = 4;
    static final int MENU_GROUP_TRACK_INFO = 6;
    static final int MENU_GROUP_STREAMING_CACHE = 11;
    static final int MENU_GROUP_DOWNLOAD_CACHE = 12;
    static final int MENU_GROUP_CANCEL_DOWNLOAD_CACHE = 13;
    static final int MENU_GROUP_PLAY_CACHED_OR_STREAM = 14;
    static final int MENU_GROUP_PLAY_CACHED = 15;
    static final int MENU_GROUP_PAUSE_CACHED_OR_STREAM = 16;
    static final int MENU_GROUP_STOP_CACHED_OR_STREAM = 17;
    static final int MENU_GROUP_RESET_CACHED_ITEM = 18;
    static final int MENU_GROUP_DELETE_CACHED_ITEM = 19;

    @Override
    public boolean onContextItemSelected (MenuItem item) {
        // The item id is the playlist index set in onCreateItemContextMenu. -1 means no row, so
        // the base class handles the item.
        int index = item.getItemId();
        if (index != -1) {
            Intent intent = null;
            switch (item.getGroupId()) {

                case MENU_GROUP_RINGTONE: {
                    if (ringtoneAllowed) {
                        // Sound types 1, 2 and 3 (ringtone, notification, alarm) are also used as
                        // request codes in onRequestPermissionsResult. If system settings are not
                        // writable, requestWriteSettings asks first, and onActivityResult resumes
                        // the request.
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            applySoundType(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                }

                case MENU_GROUP_NOTIFICATION: {
                    if (notificationAllowed) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            applySoundType(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                }

                case MENU_GROUP_ALARM: {
                    if (alarmAllowed) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            applySoundType(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                }

                case MENU_GROUP_SHARE: {
                    if (shareAllowed) {
                        if (playlist != null) {
                            // The shared text is built from the long-pressed row rather than from
                            // the playing track. An unknown index or missing playlist shows an
                            // error toast and sends nothing.
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null) {
                                String msg = describeItem(item2);
                                if (msg.length() == 0) {
                                    String stationName = StationNames.getStationName(this, accentColor);
                                    msg = getString(R.string.listening_to, stationName);
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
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
                }

                case MENU_GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            // Setting pendingItem before showDialog matters, because
                            // onPrepareDialog reads it to choose and start the fetch task.
                            pendingItem = item2;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                }

                case MENU_GROUP_STREAMING_CACHE: {
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        // Only downloadable items that are not live streams can be cached; for
                        // anything else this case does nothing.
                        if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                            // Each pending intent gets its own request code from IdGenerator.
                            // Pending intents that differ only in extras are treated as the same,
                            // so without distinct codes one track's intent could overwrite
                            // another's.
                            int intentId = IdGenerator.next();
                            Playlist cachePlaylist = playlist;
                            String trackTitle = cacheItem.title;
                            Intent playIntent = new Intent("com.galravik.usanycradio.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
                            if (cachePlaylist != null) {
                                playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_ID", cachePlaylist.id);
                            }
                            playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_MANAGER_PREFIX", Radio112083_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.galravik.usanycradio.extra.TITLE", trackTitle);
                            }
                            // The load intent lets the service reload this screen's saved playlist
                            // file before it plays the track with the given index.
                            Intent loadIntent = Radio112083_PlaylistManager.createLoadIntent(this, "Radio112083_playlist.json");
                            PendingIntent loadPlaylistIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
                            PendingIntent playTrackIntent = PendingIntent.getService(this, intentId, playIntent, 0);
                            if (playTrackIntent != null) {
                                // A bound cache service queues the download directly; otherwise
                                // AudioCacheService is started with a DOWNLOAD intent carrying the
                                // autoplay flag and the play intent.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(cacheItem.uri, false, true, playTrackIntent);
                                } else {
                                    intent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.galravik.usanycradio.extra.FROM_URI", cacheItem.uri);
                                    intent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", true);
                                    intent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY_INTENT", playTrackIntent);
                                    startService(intent);
                                }
                                String eventName = getEventName();
                                String activityTitle = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case MENU_GROUP_DOWNLOAD_CACHE: {
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        // Same eligibility rule as the streaming case, but without autoplay, so
                        // the file is only stored in the cache.
                        if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                intent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galravik.usanycradio.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.downloadFile(cacheItem.uri);
                            }
                        }
                    }
                    break;
                }

                case MENU_GROUP_CANCEL_DOWNLOAD_CACHE: {
                    // Cancelling needs a bound cache service; without one the selection is
                    // ignored.
                    if (playlist != null && cacheService != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null) {
                            cacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    break;
                }

                // Both play entries start the row through playTrackAt, which selects it and starts
                // playback if the service is bound.
                case MENU_GROUP_PLAY_CACHED_OR_STREAM:
                case MENU_GROUP_PLAY_CACHED: {
                    playTrackAt(index);
                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    break;
                }

                case MENU_GROUP_PAUSE_CACHED_OR_STREAM: {
                    boolean isSelectedTrack = false;
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service is playing this playlist and
                        // the row is its current track. A press on any other row changes nothing.
                        isSelectedTrack = isPlayingThisPlaylist() && playlist.isCurrentIndex(index);
                    }
                    if (isSelectedTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case MENU_GROUP_STOP_CACHED_OR_STREAM: {
                    boolean isSelectedTrack = false;
                    if (audioService != null && playlist != null) {
                        isSelectedTrack = isPlayingThisPlaylist() && playlist.isCurrentIndex(index);
                    }
                    if (isSelectedTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case MENU_GROUP_RESET_CACHED_ITEM: {
                    if (audioService != null && playlist != null) {
                        boolean playerState = false;
                        // Playback is reset only for the current track of this playlist. In both
                        // paths the cache entry's item number goes back to 0 when a cache service
                        // is bound, and the list is then redrawn.
                        boolean isSelectedTrack = isPlayingThisPlaylist() && playlist.isCurrentIndex(index);
                        if (isSelectedTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (cacheService != null) {
                                String uri = playlist.getUri(index);
                                cacheService.setItemNumber(uri, 0);
                            }
                            playerState = true;
                        } else if (cacheService != null) {
                            String uri = playlist.getUri(index);
                            cacheService.setItemNumber(uri, 0);
                            playerState = true;
                        }
                        if (playerState) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case MENU_GROUP_DELETE_CACHED_ITEM: {
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null) {
                            // Without a bound cache service the delete is sent to
                            // AudioCacheService as a DELETE intent with the item's uri.
                            if (cacheService != null) {
                                cacheService.deleteFile(cacheItem.uri);
                            } else {
                                intent = new Intent("com.galravik.usanycradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galravik.usanycradio.extra.FROM_URI", cacheItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
            // Every known group returns true, including when its guards skipped the action; only
            // unknown groups reach the base class.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick (View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play hands this playlist to the service before the intent, so the service plays
                // these stations starting at the current index, or 0 when there is no playlist.
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        String eventName = getEventName();
                        String activityTitle = getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    // When the service is playing this playlist, it moves the track. Otherwise
                    // only the local cursor moves and the list redraws, so the next play starts
                    // from the new row.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // Toggles between sequential and shuffle, starting from getPlaylistMode, and
                    // persists the choice with a toast naming the new state.
                    Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF: {
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                            break;
                        }
                    }
                    break;
                }

            }
        }
    }

    /**
     * The central check used throughout: the service must exist and hold a playlist that isSameAs
     * this one. Broadcasts and control updates for any other playlist are ignored.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
               playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Reconciles cache records with the files on disk and with the service's state in the
     * background. It returns true when any record changed, so onPostExecute knows whether to
     * redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        /**
         * owner is a plain field and no constructor sets it, so it must be assigned before
         * execute; doInBackground reads owner's fields at once.
         */
        Radio112083 owner;

        @Override
        protected void onCancelled () {
        }

        @Override
        protected Boolean doInBackground (Object... args) {
            boolean mustRefresh = false;

            if (owner.playlist != null && owner.cacheService != null) {
                // Both settings are read once per run, so a change during the loop takes effect on
                // the next run.
                boolean isCacheEnabled = CacheSettings.isEnabled();
                boolean isDownloadQueued = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean isSameAs = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in for the
                    // current one, so no row here matches it.
                    AudioItem currentItem = isSameAs ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemMatchesCurrent = item.isSameAs(currentItem);
                            // Two repairs keep the cached flag honest. A flagged record whose file
                            // is missing is unflagged, and a DOWNLOADED record without the flag is
                            // flagged if its file exists, or else reset to NONE. With caching
                            // disabled, fileExists stays false, so flagged items are unflagged.
                            if (owner.cacheService.isCached(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (isCacheEnabled && owner.cacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filepath = owner.cacheService.getCachePath(cacheItem.fileName);
                                            File file = new File(filepath);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        // flagged but not downloaded
                                        mustRefresh = true;
                                        owner.cacheService.setItemFlag(uri, false);
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // downloaded but not flagged
                                        mustRefresh = true;
                                        boolean fileExists = false;
                                        if (isCacheEnabled && owner.cacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                String filepath = owner.cacheService.getCachePath(cacheItem.fileName);
                                                File file = new File(filepath);
                                                fileExists = file.exists();
                                            }
                                        }
                                        if (fileExists) {
                                            owner.cacheService.setItemFlag(uri, true);
                                        } else {
                                            owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued items that can be cached are
                                // started now. Otherwise rows still marked PLAYING or STREAMING
                                // that are not the service's current item are set to STOPPED.
                                if (isDownloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                } else {
                                    if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isSameAs || !itemMatchesCurrent)) {
                                        mustRefresh = true;
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    }
                                }
                            }
                            // update states to match the audio service
                            if (isSameAs && itemMatchesCurrent) {
                                // The row that is the service's current item takes its state from
                                // the service: STREAMING or PLAYING while playing, PAUSED while
                                // paused.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    mustRefresh = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    mustRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service there is no current item, so only the file and flag
                    // repairs run.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.isCached(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (isCacheEnabled && owner.cacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filepath = owner.cacheService.getCachePath(cacheItem.fileName);
                                            File file = new File(filepath);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        // flagged but not downloaded
                                        mustRefresh = true;
                                        owner.cacheService.setItemFlag(uri, false);
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // downloaded but not flagged
                                        mustRefresh = true;
                                        boolean fileExists = false;
                                        if (isCacheEnabled && owner.cacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                String filepath = owner.cacheService.getCachePath(cacheItem.fileName);
                                                File file = new File(filepath);
                                                fileExists = file.exists();
                                            }
                                        }
                                        if (fileExists) {
                                            owner.cacheService.setItemFlag(uri, true);
                                        } else {
                                            owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.cacheService;
            }

            return mustRefresh;
        }

        @Override
        protected void onPostExecute (Boolean mustRefresh) {
            // A cancelled run never redraws, even if it already changed records.
            if (!isCancelled() && mustRefresh) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private void applySoundType (int type, int index) {
        // The type and index are kept in fields so the permission and settings callbacks can
        // resume the same request; every end path resets both to -1.
        pendingRequestType = type;
        pendingRequestId = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the user refused before, a rationale dialog comes first, and only its OK button
            // makes the permission request. Cancel or back clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener () {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog attaches this listener to both buttons, so the switch
                        // on which separates OK from Cancel.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio112083.this,
                                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestId = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener () {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestId = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, positiveListener, cancelListener);
                return;
            }
            // The request code is the sound type (1 to 3), which is how onRequestPermissionsResult
            // knows which kind of sound to set.
            ActivityCompat.requestPermissions(Radio112083.this,
                                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                              type);
            return;
        }

        // Types 1, 2 and 3 map to the ringtone, notification and alarm kinds of RingtoneManager;
        // any other value sets nothing.
        switch (type) {
            case 1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestType = -1;
        pendingRequestId = -1;
    }

    private void setAsSound (int index, int type) {
        // The checks run in order: external storage mounted, a playlist present, a valid index,
        // not a live stream, and a phone radio for ringtones. Each failure shows its own toast and
        // returns.
        if (isExternalStorageReady()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isCellularAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService receives the item, the playlist folder and the sound
                    // type; it reports back through the RINGTONE_SET and ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.galravik.usanycradio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CHANGE_WRITE_SETTINGS) {
            // Write access is checked again with canWriteSettings rather than read from
            // resultCode. If granted, the pending request resumes, which may still ask for the
            // storage permission.
            boolean granted = canWriteSettings();
            if (granted) {
                if (pendingRequestType != -1 && pendingRequestId != -1) {
                    applySoundType(pendingRequestType, pendingRequestId);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Write-settings access exists as a separate grant only from API 23. On API 22, for example,
     * the result is true without asking.
     */
    private boolean canWriteSettings() {
        boolean hasWriteSettingsPermission = true;
        if (Build.VERSION.SDK_INT >= 23) {
            hasWriteSettingsPermission = Settings.System.canWrite(this);
        }
        return hasWriteSettingsPermission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults array means the request was interrupted, so nothing is
                // set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared for every request code, including codes handled by the
        // base class.
        pendingRequestType = -1;
        pendingRequestId = -1;
    }

    /**
     * Explains why write-settings access is needed and, on OK, opens the system screen for this
     * package; the result comes back to onActivityResult under request code 50.
     */
    private void requestWriteSettings (final int type, final int index) {
        pendingRequestType = type;
        pendingRequestId = index;

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener () {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galravik.usanycradio"));
                        startActivityForResult(intent, REQUEST_CHANGE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestType = -1;
                        pendingRequestId = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener () {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestId = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, positiveListener, cancelListener);
    }

    /**
     * One listener serves both the OK and Cancel buttons; the cancel listener covers back presses
     * and touches outside the dialog.
     */
    private void showConfirmDialog (String message, DialogInterface.OnClickListener positiveListener,
                                                    DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener).create().show();
    }

    private void savePlaylist () {
        Intent serviceIntent = new Intent("com.galravik.usanycradio.Radio112083.PlaylistManager.action.SAVE", null,
                                          this, Radio112083_PlaylistManager.class);
        serviceIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112083_playlist.json");
        // The playlist travels through the manager's static setCurrentPlaylist, not through the
        // intent, so it must be set before the service starts. Only the file name goes in the
        // intent.
        Radio112083_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    private void loadPlaylist (long expiryPeriodMillis) {
        Intent serviceIntent = new Intent("com.galravik.usanycradio.Radio112083.PlaylistManager.action.LOAD", null,
                                          this, Radio112083_PlaylistManager.class);
        serviceIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112083_playlist.json");
        // The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; NOT_LOADED
        // starts an expansion.
        serviceIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryPeriodMillis);
        startService(serviceIntent);
    }

    private void expandPlaylist () {
        Intent serviceIntent = new Intent("com.galravik.usanycradio.Radio112083.PlaylistManager.action.EXPAND", null,
                                          getApplicationContext(), Radio112083_PlaylistManager.class);
        // The expander builds a playlist with the path and modes but no resource arrays. The
        // manager gets the array resource ids from the intent extras and fills the playlist
        // itself.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio112083/radio_playlist_484517_504518_112083";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio112083_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112083_track_files);
        serviceIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112083_track_titles);
        serviceIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112083_track_descriptions);
        serviceIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112083_track_types);
        serviceIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112083_playlist.json");
        // Saving after expansion is why onStop and the PLAYLIST_EXPANDED handler do not save the
        // playlist themselves.
        serviceIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or until
        // onStop.
        startRefreshAnimation();
    }

    private void playTrackAt (int which) {
        if (playlist != null) {
            // The cursor moves even without a bound service, so the row is selected and later play
            // presses start here.
            playlist.setCurrentIndex(which);
        }
        // The item is read from the adapter, so an index the adapter cannot resolve starts
        // nothing.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(which) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", which);
            startService(playIntent);
            // reset track title so we can display status text
            trackTitleView = null;
            // Clearing trackTitleView makes updateNowPlayingUi read the title from the service
            // again. If no binding exists yet, one is made with the play intent, and
            // onServiceConnected refreshes the UI.
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    private void refreshList () {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once, the first time the list is shown. Later playlists are
        // swapped into it with setPlaylist, and then the saved scroll position is applied.
        if (recyclerView.getAdapter() == null) {
            int rowLayout = R.layout.audio_list_row_radio112083;
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, rowLayout);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Without a bound service the auto-play flags stay set, so onServiceConnected can act on
        // them later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // An explicit AutoPlayTrack wins over the default first-track start. Either one
                // plays only when the service is stopped, or is paused on a different playlist, so
                // a paused track of this playlist is not replaced.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // With nothing to auto-play the method returns here; after either branch above,
                // autoPlayPending is cleared so a later refresh does not start playback again.
                return;
            }
            autoPlayPending = false;
        }
    }

    private void restoreListPosition () {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // With no saved value the list scrolls to row 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition () {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example a single tall row, so 0 is stored
            // instead.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // The playback state name and the current index are saved with the scroll
                        // position; commit writes them synchronously before onPause returns.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // brings the given playlist in line with the one held by the audio service and hands it over
    private void syncWithServicePlaylist (Playlist newPlaylist) {
        // With no playlist on the service, the new one is simply handed over. If the service's
        // playlist matches the current one, only the playback state is copied before handing over.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.matches((Object) playlist)) {
                    // A service playlist that is neither the current one nor the same as the new
                    // one belongs to another playlist, so the service is left untouched.
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it points at the service's current item.
                    // Otherwise the item is looked up in the new list, first as an item and then
                    // by uri. For example, index 3 showing another track, with the current item at
                    // 5 in the new list, gives 5.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so that list rows drawn from the new playlist show
                // the service's real state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Static bridges that take the activity explicitly. Each clear method returns the value it has
     * just stored, 0 or null.
     */
    static void showTrackInfo(Radio112083 activity, AudioItem item, TrackInfo info) {
        activity.showTrackInfo(item, info);
    }

    static int clearTrackInfoScrollY(Radio112083 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Radio112083 activity) {
        activity.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio112083 activity) {
        activity.infoTask = null;
        return null;
    }

    private View trackInfoView;
    /**
     * These fields hold the track info dialog content. They are saved to and restored from the
     * bundle, so the dialog can be refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null only between choosing Track info and the end of its fetch; the cancel listener and
     * showTrackInfo clear it.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * isNewHtml compares a live stream's uri with this value; a match skips the network fetch.
     */
    volatile String lastBadHtml;

    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private Playlist playlist;
    private CacheSession playlistLoader;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheTask;
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * -1 means the accent colour has not been fetched yet; onCreate fills it.
     */
    int accentColor = -1;
    /**
     * Both values are -1 when no sound request is pending. They are always set and cleared
     * together, and a value of 1 to 3 in pendingRequestType is also the permission request code.
     */
    private int pendingRequestType = -1;
    private int pendingRequestId = -1;
    /**
     * -1 means no explicit track to auto-play. It is reset after that track has been started from
     * refreshList or onServiceConnected.
     */
    private int autoPlayTrack = -1;

    private Toast toast = null;

    private boolean playlistExpandable;
    /**
     * needRefreshAction decides whether the refresh menu item is kept; autoPlayPending arms the
     * one-time start of track 0.
     */
    private boolean needRefreshAction;
    private boolean autoPlayPending;
    boolean showingTrackInfo;

    /**
     * Null until the options menu is built, and also when there is no refresh action.
     * startRefreshWhenReady records a start request made while it was null and survives recreation
     * through the bundle.
     */
    private MenuItem refreshItem;
    private boolean startRefreshWhenReady;

    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    /**
     * serviceBinding is true from bindService until onStop; serviceConnected is true only between
     * onServiceConnected and unbinding or disconnection.
     */
    private boolean serviceConnected;
    private boolean serviceBinding;
    private int startRotation = -1;

    /**
     * These flags decide which sound and share entries the context menu offers, and they guard the
     * matching actions in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    private boolean shareMenuEnabled = true;
    private boolean subtitleVisible = false;

    /**
     * Expanding the refresh item's action view is the visible progress. Without a menu item, the
     * request is parked in startRefreshWhenReady, which onCreateOptionsMenu replays.
     */
    private void startRefreshAnimation () {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startRefreshWhenReady = false;
        } else {
            startRefreshWhenReady = true;
        }
    }

    /**
     * Collapses the action view if there is one. The parked flag is cleared in every case, so a
     * finished refresh cannot restart when the menu is built.
     */
    private void stopRefreshAnimation () {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startRefreshWhenReady = false;
    }

    /**
     * Request code for the write-settings screen; it is kept apart from the permission request
     * codes 1 to 3.
     */
    private static final int REQUEST_CHANGE_WRITE_SETTINGS = 50;

    /**
     * Ids of the managed dialogs passed to showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Mirrors AudioService broadcasts into the title, time text, seek bar, buttons and list. Every
     * broadcast is ignored unless the service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) { // main UI thread
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.galravik.usanycradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.galravik.usanycradio.extra.STATE");
                intent.getIntExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                // Preparing shows the new title and resets the time to 0:00. Playing refreshes
                // everything and restarts the progress loop. Paused starts the time blink. Stopped
                // resets the time and buttons and blanks the title unless it shows no_track.
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        updateControls(true);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updateControls(true);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updateControls(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Rows are redrawn after every state change so that each row's playing or paused
                // mark follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galravik.usanycradio.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position is shown on the bar, when there is one, and always as text
                // through TimeFormatter.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    // update time text too
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                    // update time text too
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.galravik.usanycradio.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A non-empty text is blanked when the
                // radio is stopped, unless no_track is already showing.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // hide the text once the radio has stopped, unless "No Track" is shown
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.galravik.usanycradio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.galravik.usanycradio.broadcast.ERROR".equals(action)) {
                // Errors replace the title text, and because setTrackTitle also stores them in
                // statusText, they survive rotation.
                String errorString = intent.getStringExtra("com.galravik.usanycradio.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    setTrackTitle(errorString);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
        }

    }

    /**
     * Reacts to the playlist manager's broadcasts: a load or expansion delivers a new playlist, a
     * failed load starts an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galravik.usanycradio.Radio112083.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's playlist with
                // the old one. A service with no playlist counts as the same, so it receives the
                // new list.
                boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // A loaded playlist always gets repeat OFF and the shuffle mode from
                // getPlaylistMode, whatever was stored with it.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio112083_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order matters: syncing with the service first aligns the current index
                    // and state, so refreshList and the auto-play checks see the service's track.
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    // The loaded list is saved again right away.
                    savePlaylist();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.galravik.usanycradio.Radio112083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.galravik.usanycradio.Radio112083.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except no save, since the manager was asked to save
                // after expanding, and the refresh spinner stops at the end.
                boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio112083_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.galravik.usanycradio.Radio112083.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.galravik.usanycradio.Radio112083.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only ERROR_EXPANDING has an effect: it stops the spinner started by
                    // expandPlaylist. Other statuses are ignored.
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) { // main UI thread
            String action = intent.getAction();
            if ("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.galravik.usanycradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private void applyThemeColor (int themeColor) {
        // -1 means no colour was given. The toolbar theme's text colour is then used if a theme
        // exists; otherwise the current themeColor stays.
        if (themeColor == -1) {
            // no color given, so take the primary color of the toolbar theme if there is one
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeRes));
                this.themeColor = themeColor;
            }
        } else {
            this.themeColor = themeColor;
        }
        // resolvedThemeColor starts as themeColor and becomes the theme's accent colour computed
        // from it when a toolbar theme exists.
        this.resolvedThemeColor = this.themeColor;
        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            resolvedThemeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeRes), this.themeColor);
        }
        // The play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its colour; the title and time text get the same colour.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Assumes a radio when no TelephonyManager is returned; only PHONE_TYPE_NONE, such as a tablet
     * without telephony, gives false.
     */
    private boolean isCellularAvailable () {
        boolean isAvailable = true;
        TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telManager != null) {
            int deviceType = telManager.getPhoneType();
            isAvailable = deviceType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return isAvailable;
    }

    /**
     * Only MEDIA_MOUNTED counts as ready, so a read-only or removed card makes setAsSound refuse.
     */
    private static boolean isExternalStorageReady () {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Connects this screen to AudioService. Once connected, the screen shares one playlist object
     * with the service where possible and runs any auto-play that was waiting for the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected (ComponentName name, IBinder service) { // main UI thread
            // The binder holds a reference to the service; once set, audioService stays set until
            // onDestroy, even after a disconnect.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceConnected = true;
            updateNowPlayingUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            // If the service already holds the same logical playlist, this screen adopts the
            // service's object, so cursor and state changes are seen by both. An empty service
            // playlist receives this one instead.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // make sure the audio service is using the current playlist and not a past one
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // the audio service has no playlist yet
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit AutoPlayTrack plays unconditionally here. The default first-track
                // start needs a stopped service, or one paused on a different playlist; both paths
                // clear their flags.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected (ComponentName name) { // main UI thread
            // Only the flag is cleared; the audioService reference remains until onDestroy.
            serviceConnected = false;
        }
    };

    /**
     * Connects to AudioCacheService, selects the shared audio_cache.dat, and calls mergeAndDelete
     * with this screen's Radio112083_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected (ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Radio112083_cache.dat");
        }

        @Override
        public void onServiceDisconnected (ComponentName name) {
            // The cacheService reference remains set after a disconnect; only the bound flag and
            // playlistLoader are cleared.
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    private AudioService audioService;

    /**
     * Each tick flips the time text between visible and invisible, which makes it blink while
     * paused; subtitleVisible holds the state for the next tick. The stop paths make the text
     * visible again.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(subtitleVisible ? View.VISIBLE : View.INVISIBLE);
                subtitleVisible = !subtitleVisible;
            }
        }
    });

    /**
     * The time view is looked up lazily, because onStop and the first broadcasts can run before it
     * has been found.
     */
    private void setTimeText (String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Reads the position once per run and reschedules itself every 1000 ms only while the service
     * is playing, so the loop ends on its own after a pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        // update time text too
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        // update time text too
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    private Playlist.ShuffleMode getPlaylistMode () {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // Starts from SEQUENTIAL; the fallbacks to the playlist's mode, then the service's, apply
        // only when that starting value is null.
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
     * One shared preference file holds the shuffle and repeat modes; list position uses the
     * activity's own preferences from getPreferences.
     */
    private SharedPreferences getPrefs () {
        return getSharedPreferences("com.galravik.usanycradio.AudioActivity", Context.MODE_PRIVATE);
    }

    private void updateNowPlayingUi() {
        // Does nothing unless the service is playing this playlist, so another playlist's track
        // never shows here.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is read only when the view reference was cleared, which is why
                // playTrackAt and onStop set trackTitleView to null.
                if (trackTitleView == null) {
                    String trackTitle = audioService.getNowPlayingText();
                    setTrackTitle(trackTitle);
                }
                int position = audioService.getPosition();
                // update time text too
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                // The pending runnable is removed before posting, so repeated calls never run two
                // progress loops at once.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    private void updateControls (boolean isPlaying) {
        // A play state from another playlist counts as not playing. For example, while the service
        // plays another station list, the play button shows and pause is hidden.
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle (String text) {
        // statusText is stored even when the view is missing, so onSaveInstanceState can carry the
        // last status across rotation.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setShuffleMode (Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        // The mode is set on both this playlist and the service's, which may be the same object,
        // so the next advance uses it either way.
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
        }
        // The mode is saved by name under PLAYLIST_MODE; a toast appears only for a non-empty
        // message, so menu callers passing null stay silent.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Unlike shuffle, repeat is pushed through the service's setter, then set on this playlist and
     * saved under REPEAT_MODE.
     */
    private void setRepeatMode (Playlist.RepeatMode repeatMode, String msg) {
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
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private String getSoundTypeName (int type) {
        int nameId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            // Only the three RingtoneManager types have names. The callers pass only those three,
            // but any other value throws IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    private static String getEventName () {
        // Produces "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private String statusText;

    private void showToast (String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created lazily and reused, so quick repeated toggles replace its text
            // instead of queuing a separate toast each time.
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
     * Created during construction on the main thread, so everything posted to it runs on the UI
     * thread, including work started from background task callbacks.
     */
    private final Handler handler = new Handler();

    private void showTrackInfo (final AudioItem item, final TrackInfo info) {
        // The task and pending item are cleared at once, before the dialog work runs, so a quick
        // cancel or save no longer sees a running fetch.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The spinner is removed, not just hidden, so the next Track info request
                    // builds a fresh progress dialog.
                    removeDialog(DIALOG_PROGRESS);

                    String statusLabel = "";

                    // Empty info is detected by identity with TrackInfo.empty(); the title is then
                    // just the item title and the status section stays empty.
                    if (info == null || info == TrackInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String description = info.getSongTitle();
                        // A non-empty song title goes below the item title after a blank line. For
                        // example, "Station A" and "Song B" give "Station A", an empty line, then
                        // "Song B".
                        trackInfoTitle = description.length() > 0 ? item.title + System.getProperty("line.separator") +
                                System.getProperty("line.separator") + info.getSongTitle() : item.title;

                        StringBuilder builderStatus = new StringBuilder();
                        // The status block is five lines: online or offline (by whether status is
                        // non-zero), current and unique listeners, peak listeners, max listeners
                        // and bitrate, joined with the platform line separator.
                        statusLabel = info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        builderStatus.append(statusLabel);

                        builderStatus.append(System.getProperty("line.separator"));
                        String listeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        builderStatus.append(listeners);

                        builderStatus.append(System.getProperty("line.separator"));
                        String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        builderStatus.append(peakListeners);

                        builderStatus.append(System.getProperty("line.separator"));
                        String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        builderStatus.append(maxListeners);

                        builderStatus.append(System.getProperty("line.separator"));
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                        builderStatus.append(bitrate);

                        statusLabel = builderStatus.toString();
                    }

                    trackInfoShoutcast = statusLabel;

                    // Artist, album and year are emptied, so onPrepareDialog hides their sections;
                    // the description comes from the item, and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog, because onPrepareDialog fills the sections only while
                    // this flag is true.
                    showingTrackInfo = true;

                    Radio112083.this.showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * A null string gives false, and so does a string equal to lastBadHtml; any other string gives
     * true.
     */
    private boolean isNewHtml (String html) {
        return html != null && !html.equals(lastBadHtml);
    }

}
