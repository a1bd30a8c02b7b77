/*
 * Shows one radio station's playlist in a RecyclerView with play, pause and stop controls, and
 * drives playback by sending action intents to a bound AudioService. The playlist is either built
 * at once from string-array resources or, when expandable, loaded, expanded and saved by
 * Radio112093_PlaylistManager, which reports back through local broadcasts handled by
 * PlaylistManagerReceiver. AudioServiceReceiver turns playback broadcasts into title, time and
 * button updates, while the progressUpdater runnable and a BlinkTimer animate the elapsed time
 * during playback and pause. onStart binds the service and registers the receivers, and onStop
 * undoes both, so the two must stay paired. Context-menu entries start track-info lookups,
 * ringtone setting behind a two-step permission flow, sharing and audio-cache actions.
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
 * Acts as the click listener for the control buttons and receives the adapter's row-tap and row
 * context-menu callbacks.
 */
public class Radio112093 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one helper; here it only answers
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper andromoHelper = new AndromoActivity.ActivityHelper();
    /**
     * Last swatch colour other than -1; onToolbarSwatchReady paints it behind the controls.
     */
    private int toolbarColor;
    private int toolbarForeground;
    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy; binding is
     * asynchronous, so each use checks it for null first.
     */
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * True from the moment bindService is called until onStop unbinds; onStart and playTrack check
     * it with serviceBound so a second bind is not issued while the first is still connecting.
     */
    private boolean serviceBindRequested;
    /**
     * These four flags decide which context-menu entries onCreateItemContextMenu adds and which
     * groups onContextItemSelected acts on; the constructor turns the three sound entries off and
     * sharing on.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareButtonVisible;
    /**
     * Non-null only after cacheConnection connects; several context-menu actions fall back to
     * starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Flipped on each blinker tick; the view is shown when it was true and hidden when false, so
     * consecutive ticks alternate.
     */
    private boolean blinkState;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while it is registered: onStart registers it when
     * null and onStop unregisters and nulls it, which keeps registration balanced across
     * start/stop cycles.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private Radio112093.SetRingtoneReceiver ringtoneReceiver;
    private Radio112093.PlaylistManagerReceiver playlistReceiver;
    /**
     * Playlist shown by the list; onServiceConnected may swap in the service's instance and
     * PlaylistManagerReceiver the manager's, so other code should not keep its own reference to
     * it.
     */
    private Playlist playlist;
    private CacheSession cacheRequest;
    /**
     * Cancelled and cleared in onStop when set.
     */
    private Radio112093.PlaylistCacheTask cacheTask;
    private TextView trackTitleView;
    /**
     * The trackInfo* fields hold the text of the track info dialog; onSaveInstanceState writes
     * them and onCreate reads them back so the dialog can be refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; non-null while a lookup runs, and saved so onCreate
     * knows a lookup was interrupted.
     */
    AudioItem pendingTrackItem;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it survives
     * save and restore.
     */
    private String statusText;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; the track
     * info code posts its dialog changes through it.
     */
    private final Handler handler;
    /**
     * Running track info lookup; cancelled by the progress dialog's cancel handler and by
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with track URIs by isNewBadHtml; an equal URI skips the online lookup and shows
     * empty info. Saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * needRefreshAction keeps the refresh item in the options menu; startProgressWhenReady records
     * a request to expand that item made before the menu existed.
     */
    private boolean needRefreshAction;
    /**
     * Refresh menu item whose action view serves as a progress indicator; null before
     * onCreateOptionsMenu runs and when the item is removed.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * True while the track info dialog is meant to be visible; its OK and cancel handlers clear
     * it.
     */
    boolean showingTrackInfo;
    /**
     * -1 until onCreate asks StationNames for a value; used to build the station name for the
     * share fallback text.
     */
    int stationNameId;
    /**
     * Ids of the managed dialogs that go through showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes the
     * sound-setting flow when it returns.
     */
    private static final int REQ_REPEAT_SETTINGS = 50;
    /**
     * Content view of the track info dialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Sound type and playlist position waiting on a permission; -1 in both means nothing is
     * pending, and every exit of the permission flow resets them to -1.
     */
    private int pendingPermissionType;
    private int pendingPermissionItem;
    private int autoPlayDisplayRotationUnused;
    /**
     * Index from the AutoPlayTrack intent extra, -1 when absent; reset to -1 the first time the
     * service and playlist are both available.
     */
    private int autoPlayTrackIndex;
    /**
     * Set on a fresh launch that did not come from the notification; requests playing from index 0
     * once, then cleared.
     */
    private boolean autoPlayPending;
    private PlayerType playerType;
    /**
     * One Toast reused by showToast so a new message replaces the previous one instead of queuing
     * behind it.
     */
    private Toast toast;
    private int toolbarThemeColor;
    /**
     * Whether the playlist comes from Radio112093_PlaylistManager (load, expand, save) instead of
     * being built directly from resources; saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainedForConfig;

    /**
     * Preference file for the shuffle and repeat choices (keys PLAYLIST_MODE and REPEAT_MODE);
     * separate from getPreferences, which saveListState uses for scroll position and player state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.galravik.usanycradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Shuffle mode used when a playlist is built or expanded and when the shuffle indicator
     * decides which way to toggle.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if(shuffleMode == null) {
            if(this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use and otherwise swapping
     * its playlist, then scrolls back to the saved row. It then consumes any pending auto-play:
     * play starts only when the service is stopped, or paused on a different playlist (&& binds
     * tighter than ||). Example: autoPlayTrackIndex 4 with the service paused on this same
     * playlist plays nothing, yet the index is still reset so a later refresh does not try again.
     */
    private void refreshPlaylistAdapter() {
        if(this.trackList != null) {
            if(this.trackList.getAdapter() == null) {
                this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio112093));
            } else {
                PlaylistAdapter trackAdapter = (PlaylistAdapter)this.trackList.getAdapter();
                if(trackAdapter != null) {
                    trackAdapter.setPlaylist(this.playlist);
                }
            }

            this.restoreListScroll();
            boolean shouldPlay;
            if(this.playlist != null && this.audioService != null) {
                // An explicit index from the launching intent takes precedence over the plain
                // auto-play flag, which starts from track 0.
                if(this.autoPlayTrackIndex >= 0) {
                    shouldPlay = this.audioService.isStopped() || this.audioService.isPaused() && !this.playlist.isSameAs(this.audioService.getPlaylist());
                    if(shouldPlay) {
                        this.playTrack(this.autoPlayTrackIndex);
                    }

                    this.autoPlayTrackIndex = -1;
                    this.autoPlayPending = false;
                } else if(this.autoPlayPending) {
                    shouldPlay = this.audioService.isStopped() || this.audioService.isPaused() && !this.playlist.isSameAs(this.audioService.getPlaylist());
                    if(shouldPlay) {
                        this.playTrack(0);
                    }

                    this.autoPlayPending = false;
                }
            }
        }

    }

    /**
     * Makes trackIndex current, then asks the service to play it with a play-action intent. The
     * adapter lookup requires trackList to be set up by onCreate; an index the adapter has no item
     * for sends nothing. If the service is not bound yet, the same intent is used to bind so
     * onServiceConnected refreshes the UI; otherwise the UI is refreshed straight away.
     */
    private void playTrack(int trackIndex) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter trackAdapter = (PlaylistAdapter)this.trackList.getAdapter();
        AudioItem trackAudioItem = null;
        if(trackAdapter != null) {
            trackAudioItem = (AudioItem)trackAdapter.getItem(trackIndex);
        }

        if(trackAudioItem != null && this.audioService != null) {
            // The service receives this playlist before the intent, so the TRACK_INDEX extra
            // refers to it.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Dropping the cached view makes updateNowPlayingUi rewrite the title, since it only
            // sets the title while this reference is null.
            this.trackTitleView = null;
            if(!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.playerConnection, 1);
            } else {
                this.updateNowPlayingUi();
            }
        }

    }

    /**
     * Stores the first fully visible row (0 when none is reported, i.e. -1) plus the playlist's
     * playback state name and current index in the activity's private preferences; commit writes
     * synchronously before returning. onPause and the refresh action call it so restoreListScroll
     * can return to the same row.
     */
    private void saveListState() {
        if(this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == -1) {
                position = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", position);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when nothing has been saved.
     */
    private void restoreListScroll() {
        int listIndex = 0;
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * True only when the service is bound and its playlist is the same as the one shown here; most
     * UI updates and all service broadcasts are skipped otherwise.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Refreshes title, elapsed time and play/pause buttons from the service, but only while it
     * plays this playlist. A position of -1 shows 0:00. While playing, any queued progressUpdater
     * run is removed before a new one is posted one second later, so repeated calls do not
     * multiply the ticks.
     */
    private void updateNowPlayingUi() {
        if(this.audioService != null && this.isPlayingThisPlaylist()) {
            if(this.audioService.hasTrack()) {
                if(this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                String positionText;
                if(position != -1) {
                    positionText = TimeFormatter.format(position);
                } else {
                    positionText = "0:00";
                }

                this.setTimeText(positionText);
                if(this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.removeCallbacks(this.progressUpdater);
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * Looks the view up lazily because the controls come from a ViewStub and onStop drops some
     * cached views; when the layout has no such view nothing is shown.
     */
    private void setTimeText(String timeText) {
        if(this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.timeCurrentView != null) {
            this.timeCurrentView.setText(timeText);
        }

    }

    /**
     * The text is stored before the view lookup so it is kept even when the view cannot be found,
     * letting onSaveInstanceState persist it.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Publishes the playlist through the manager's static setter before starting the save, so the
     * manager service has the list to write to Radio112093_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galravik.usanycradio.Radio112093.PlaylistManager.action.SAVE", null, this, Radio112093_PlaylistManager.class);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112093_playlist.json");
        Radio112093_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAge in milliseconds; the
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on playlistReceiver. onCreate
     * passes 0 when the track info dialog was open or being fetched, otherwise 86400000 (24 × 60 ×
     * 60 × 1000, one day).
     */
    private void schedulePlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.galravik.usanycradio.Radio112093.PlaylistManager.action.LOAD", null, this, Radio112093_PlaylistManager.class);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112093_playlist.json");
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Builds an empty master playlist with the current shuffle mode and repeat off, hands it to
     * the manager, and starts an EXPAND with the four track resource arrays; SAVE_AFTER_EXPANDING
     * asks the manager to write the result to the file the load step reads. The refresh action is
     * expanded as a progress indicator and collapsed again on PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galravik.usanycradio.Radio112093.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio112093_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio112093/radio_playlist_484517_504518_112093";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Playlist masterPlaylist = builder.build();
        Radio112093_PlaylistManager.setCurrentPlaylist(masterPlaylist);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112093_track_files);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112093_track_titles);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112093_track_descriptions);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112093_track_types);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112093_playlist.json");
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Compares with the string value of Environment.MEDIA_MOUNTED, so a read-only mount does not
     * count.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Label for toasts about sound types 1, 2 and 4; type 3 and any other value throw
     * IllegalArgumentException, so callers turn the alarm menu entry's 3 into 4 before reaching
     * setItemAsSound.
     */
    private String getSoundTypeName(int type) {
        String typeName;

        switch(type) {
            case 1:
                typeName = this.getString(R.string.ringtone);
                break;
            case 2:
                typeName = this.getString(R.string.notification_sound);
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case 4:
                typeName = this.getString(R.string.alarm_sound);
        }

        return typeName;
    }

    /**
     * A missing TelephonyManager counts as telephony present; otherwise any phone type other than
     * 0 counts.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and a ringtone is not requested on a device without telephony,
     * showing a toast for the first failure. Only when all pass does it start SetRingtoneService
     * with the item, the playlist folder and the type; the outcome comes back as broadcasts to
     * ringtoneReceiver.
     */
    private void setItemAsSound(int itemIndex, int type) {
        if(isExternalStorageMounted()) {
            if(this.playlist != null) {
                AudioItem sound = null;
                if(this.playlist.isValidIndex(itemIndex)) {
                    sound = this.playlist.getItem(itemIndex);
                }

                if(sound != null) {
                    if(sound.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else if(!this.hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_ITEM", sound);
                        service.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        service.putExtra("com.galravik.usanycradio.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(service);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * From API 23 writing system settings needs the special grant checked by
     * Settings.System.canWrite; earlier versions rely on the manifest permission, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if(Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Remembers the request, then asks the user to grant write-settings access. The -1 button
     * opens the system screen for this package with REQ_REPEAT_SETTINGS so onActivityResult can
     * continue; -2, any other button and cancelling the dialog clear the pending request.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        this.pendingPermissionType = type;
        this.pendingPermissionItem = itemIndex;
        String dialogMessage = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2:
                        Radio112093.this.pendingPermissionType = -1;
                        Radio112093.this.pendingPermissionItem = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.galravik.usanycradio"));
                        Radio112093.this.startActivityForResult(intent, REQ_REPEAT_SETTINGS);
                        break;
                    default:
                        Radio112093.this.pendingPermissionType = -1;
                        Radio112093.this.pendingPermissionItem = -1;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio112093.this.pendingPermissionType = -1;
                Radio112093.this.pendingPermissionItem = -1;
            }
        };
        this.showConfirmDialog(dialogMessage, clickListener, cancelListener);
    }

    /**
     * Second step of setting a sound, which needs WRITE_EXTERNAL_STORAGE. When it is missing, a
     * rationale dialog is shown if the platform asks for one, else the permission is requested
     * directly; the sound type doubles as the request code so onRequestPermissionsResult knows
     * which type to apply. When already granted the sound is set at once, mapping menu type 3 to
     * sound type 4, and the pending request is cleared.
     */
    private void requestSoundPermission(int type, final int itemIndex) {
        this.pendingPermissionType = type;
        this.pendingPermissionItem = itemIndex;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String dialogMessage = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case -2:
                                Radio112093.this.pendingPermissionType = -1;
                                Radio112093.this.pendingPermissionItem = -1;
                                break;
                            case -1:
                                // pendingPermissionType equals type here, so this request code
                                // matches the one the direct branch uses.
                                ActivityCompat.requestPermissions(Radio112093.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio112093.this.pendingPermissionType);
                                break;
                            default:
                                Radio112093.this.pendingPermissionType = -1;
                                Radio112093.this.pendingPermissionItem = -1;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio112093.this.pendingPermissionType = -1;
                        Radio112093.this.pendingPermissionItem = -1;
                    }
                };
                this.showConfirmDialog(dialogMessage, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            switch(type) {
                case 1:
                    this.setItemAsSound(itemIndex, 1);
                    break;
                case 2:
                    this.setItemAsSound(itemIndex, 2);
                    break;
                case 3:
                    this.setItemAsSound(itemIndex, 4);
            }

            this.pendingPermissionType = -1;
            this.pendingPermissionItem = -1;
        }

    }

    /**
     * On connect: store the service, refresh the UI, start blinking if it is paused on this
     * playlist, then reconcile playlists. If the service holds a non-empty playlist equal to ours,
     * its instance replaces ours so both share one current index and state; if it holds none or an
     * empty one, ours is handed over. Finally any pending auto-play runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            Radio112093.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            Radio112093.this.serviceBound = true;
            Radio112093.this.updateNowPlayingUi();
            if(Radio112093.this.audioService != null && Radio112093.this.isPlayingThisPlaylist() && Radio112093.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio112093.this.blinker != null) {
                Radio112093.this.blinker.start();
            }

            if(Radio112093.this.playlist != null && Radio112093.this.audioService != null) {
                Playlist serviceList = Radio112093.this.audioService.getPlaylist();
                if(serviceList != null && serviceList.size() != 0) {
                    if(Radio112093.this.playlist.isSameAs(serviceList)) {
                        Radio112093.this.playlist = serviceList;
                        Radio112093.this.audioService.playerType = 3;
                        Radio112093.this.audioService.setAutoPlay(false);
                        PlaylistAdapter trackAdapter = (PlaylistAdapter)Radio112093.this.trackList.getAdapter();
                        if(trackAdapter != null) {
                            trackAdapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    Radio112093.this.audioService.setPlaylist(Radio112093.this.playlist);
                    Radio112093.this.audioService.playerType = 3;
                    Radio112093.this.audioService.setAutoPlay(false);
                }

                // Unlike refreshPlaylistAdapter, an explicit index here plays without checking
                // whether the service is already busy.
                if(Radio112093.this.autoPlayTrackIndex >= 0) {
                    Radio112093.this.playTrack(Radio112093.this.autoPlayTrackIndex);
                    Radio112093.this.autoPlayTrackIndex = -1;
                    Radio112093.this.autoPlayPending = false;
                } else if(Radio112093.this.autoPlayPending) {
                    if(Radio112093.this.audioService.isStopped() || Radio112093.this.audioService.isPaused() && !Radio112093.this.playlist.isSameAs(Radio112093.this.audioService.getPlaylist())) {
                        Radio112093.this.playTrack(0);
                    }
                    Radio112093.this.autoPlayPending = false;
                }
            }

        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Radio112093.this.serviceBound = false;
        }
    };
    /**
     * On connect the cache service selects audio_cache.dat and then runs mergeAndDelete with this
     * activity's Radio112093_cache.dat; on disconnect the pending cache request is dropped along
     * with the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            Radio112093.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            Radio112093.this.cacheBound = true;
            Radio112093.this.audioCacheService.selectCache("audio_cache.dat");
            Radio112093.this.audioCacheService.mergeAndDelete("Radio112093_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Radio112093.this.cacheBound = false;
            Radio112093.this.cacheRequest = null;
        }
    };
    /**
     * Each tick flips the time view between visible and invisible; AudioServiceReceiver starts the
     * timer on Paused and stops it on the other handled states, forcing the view visible so it
     * never stays hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(Radio112093.this.timeCurrentView != null) {
                if(Radio112093.this.blinkState) {
                    Radio112093.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Radio112093.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }

                Radio112093.this.blinkState = !Radio112093.this.blinkState;
            }

        }
    });
    /**
     * Runs once a second while the service plays: reads the position, updates the seek bar when
     * one is attached and the time text, then reposts itself. The repost is skipped once playback
     * stops, which ends the loop; onStop removes a pending run through the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(Radio112093.this.audioService != null) {
                int position;
                String positionText;
                if(Radio112093.this.seekBar != null) {
                    position = Radio112093.this.audioService.getPosition();
                    if(position != -1) {
                        Radio112093.this.seekBar.setProgress(position);
                        Radio112093.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio112093.this.seekBar.setProgress(position);
                        Radio112093.this.setTimeText("0:00");
                    }

                    if(Radio112093.this.audioService.isPlaying()) {
                        Radio112093.this.seekBar.postDelayed(Radio112093.this.progressUpdater, 1000L);
                    }
                } else {
                    position = Radio112093.this.audioService.getPosition();
                    if(position != -1) {
                        positionText = TimeFormatter.format(position);
                    } else {
                        positionText = "0:00";
                    }

                    Radio112093.this.setTimeText(positionText);
                    if(Radio112093.this.audioService.isPlaying()) {
                        Radio112093.this.timeCurrentView.postDelayed(Radio112093.this.progressUpdater, 1000L);
                    }
                }
            }

        }
    };

    /**
     * -1 marks unset values (station name, pending permission, auto-play index); the toolbar
     * colours start from a fixed constant until applyToolbarColor replaces them.
     */
    public Radio112093() {
        this.stationNameId = -1;
        this.pendingPermissionType = -1;
        this.pendingPermissionItem = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.toolbarThemeColor = -536870913;
        this.toolbarForeground = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.shareButtonVisible = true;
        this.blinkState = false;
        this.handler = new Handler();
        this.autoPlayDisplayRotationUnused = -1;
        this.autoPlayTrackIndex = -1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return andromoHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] classNamesArray = this.getResources().getStringArray(R.array.activity_000_classes);
        return classNamesArray;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String activityTitle = this.getString(R.string.Radio112093_activity_title);
        return activityTitle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean getTrackInfoAfterLayout = false;
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio112093_activity_title);
        ViewStub controls = (ViewStub)this.findViewById(R.id.music_controls);
        if(controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            // -1 (View.NO_ID) leaves the inflated layout with its own id instead of giving it a
            // new one.
            controls.setInflatedId(-1);
            if(controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.trackList = (RecyclerView)this.findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its rows, so row changes need not trigger
        // a new layout of the list view itself.
        this.trackList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.layoutManager);
        if(this.stationNameId == -1) {
            this.stationNameId = StationNames.getAccentColor(this);
        }

        // Keys read here must match those written in onSaveInstanceState, including the spelling
        // LastBad7Html.
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was interrupted; its presence makes the playlist
            // load below use maxAge 0.
            if(this.pendingTrackItem != null) {
                getTrackInfoAfterLayout = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Puts the restored title back into the view as well as into statusText.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean playlistFromNotification = false;
        Intent intent = this.getIntent();
        if(intent != null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            playlistFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play is wanted only on a first launch; recreation after rotation and opening from
        // the notification must not restart or change playback.
        this.autoPlayPending = savedInstanceState == null && !playlistFromNotification;
        // When the manager is idle the playlist is obtained now; when it is already loading or
        // expanding, its broadcast will deliver the playlist, so only the flags and progress
        // indicator are set up.
        if(!Radio112093_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio112093_track_types, R.array.Radio112093_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // Example: after rotation with the info dialog open, showingTrackInfo is true and
                // maxAge is 0; on an ordinary launch it is 86400000 ms, one day.
                long maxAge = this.showingTrackInfo || getTrackInfoAfterLayout ? 0L : 86400000L;
                this.schedulePlaylistLoad(maxAge);
            } else {
                // A non-expandable playlist is built synchronously, so the adapter can be filled
                // right away without waiting for a broadcast.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio112093/radio_playlist_484517_504518_112093";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio112093_track_files, R.array.Radio112093_track_titles, R.array.Radio112093_track_descriptions, R.array.Radio112093_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // On recreation the saved flags are kept; only a fresh start recomputes them.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio112093_track_types, R.array.Radio112093_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Radio112093_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            this.autoPlayDisplayRotationUnused = display.getRotation();
        }

        // -1 means derive the colour from the toolbar theme.
        this.applyToolbarColor(-1);
    }

    /**
     * Expands the refresh item's action view as a progress indicator. If the menu is not built
     * yet, the request is stored in startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean retryAfterLayout;
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            retryAfterLayout = false;
        } else {
            retryAfterLayout = true;
        }

        this.startProgressWhenReady = retryAfterLayout;
    }

    /**
     * Collapses the indicator and clears any deferred request so a later menu creation does not
     * expand it again.
     */
    private void hideRefreshAction() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Applies the mode to this activity's playlist and to the service's playlist (the same object
     * after onServiceConnected adopts it), stores the enum name under PLAYLIST_MODE and shows
     * toastText unless it is null or empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist playlist;
        if(this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        } else {
            playlist = null;
        }

        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * The service gets the mode through setRepeatMode and the local playlist directly; the enum
     * name is stored under REPEAT_MODE and optionally announced.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * OK and Cancel share clickHandler, which tells them apart by the button value; dismissing
     * with back or an outside touch goes to cancelHandler instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickHandler).setNegativeButton(android.R.string.cancel, clickHandler).setOnCancelListener(cancelHandler).create().show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case DIALOG_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio112093.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio112093.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            // Cancelling the progress dialog cancels the running lookup, forgets the pending item
            // and removes the dialog so the next showDialog builds a new one; nothing happens when
            // no task is running.
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if(Radio112093.this.trackInfoTask != null) {
                            Radio112093.this.trackInfoTask.cancel(true);
                            Radio112093.this.trackInfoTask = null;
                            Radio112093.this.pendingTrackItem = null;
                            Radio112093.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == DIALOG_TRACK_INFO) {
            // Skipped unless the dialog is meant to be showing and its view exists, so a prepare
            // call after dismissal leaves it untouched.
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView heading = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(heading != null) {
                    // An empty or missing title falls back to the track_has_no_title string.
                    String trackInfo = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title);
                    heading.setText(trackInfo);
                }

                View itemHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View itemDelimiter = this.trackInfoView.findViewById(R.id.artist_line);
                TextView itemText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(itemHeading != null) {
                        itemHeading.setVisibility(View.VISIBLE);
                    }

                    if(itemDelimiter != null) {
                        itemDelimiter.setVisibility(View.VISIBLE);
                    }

                    if(itemText != null) {
                        itemText.setText(this.trackInfoArtist);
                        itemText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(itemHeading != null) {
                        itemHeading.setVisibility(View.GONE);
                    }

                    if(itemDelimiter != null) {
                        itemDelimiter.setVisibility(View.GONE);
                    }

                    if(itemText != null) {
                        itemText.setVisibility(View.GONE);
                    }
                }

                itemHeading = this.trackInfoView.findViewById(R.id.album_heading);
                itemDelimiter = this.trackInfoView.findViewById(R.id.album_line);
                itemText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(itemHeading != null) {
                        itemHeading.setVisibility(View.VISIBLE);
                    }

                    if(itemDelimiter != null) {
                        itemDelimiter.setVisibility(View.VISIBLE);
                    }

                    if(itemText != null) {
                        itemText.setText(this.trackInfoAlbum);
                        itemText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(itemHeading != null) {
                        itemHeading.setVisibility(View.GONE);
                    }

                    if(itemDelimiter != null) {
                        itemDelimiter.setVisibility(View.GONE);
                    }

                    if(itemText != null) {
                        itemText.setVisibility(View.GONE);
                    }
                }

                itemHeading = this.trackInfoView.findViewById(R.id.year_heading);
                itemDelimiter = this.trackInfoView.findViewById(R.id.year_line);
                itemText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(itemHeading != null) {
                        itemHeading.setVisibility(View.VISIBLE);
                    }

                    if(itemDelimiter != null) {
                        itemDelimiter.setVisibility(View.VISIBLE);
                    }

                    if(itemText != null) {
                        itemText.setText(this.trackInfoYear);
                        itemText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(itemHeading != null) {
                        itemHeading.setVisibility(View.GONE);
                    }

                    if(itemDelimiter != null) {
                        itemDelimiter.setVisibility(View.GONE);
                    }

                    if(itemText != null) {
                        itemText.setVisibility(View.GONE);
                    }
                }

                itemHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                itemDelimiter = this.trackInfoView.findViewById(R.id.shoutcast_line);
                itemText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(itemHeading != null) {
                        itemHeading.setVisibility(View.VISIBLE);
                    }

                    if(itemDelimiter != null) {
                        itemDelimiter.setVisibility(View.VISIBLE);
                    }

                    if(itemText != null) {
                        itemText.setText(this.trackInfoShoutcast);
                        itemText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(itemHeading != null) {
                        itemHeading.setVisibility(View.GONE);
                    }

                    if(itemDelimiter != null) {
                        itemDelimiter.setVisibility(View.GONE);
                    }

                    if(itemText != null) {
                        itemText.setVisibility(View.GONE);
                    }
                }

                itemHeading = this.trackInfoView.findViewById(R.id.description_heading);
                itemDelimiter = this.trackInfoView.findViewById(R.id.description_line);
                itemText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(itemHeading != null) {
                        itemHeading.setVisibility(View.VISIBLE);
                    }

                    if(itemDelimiter != null) {
                        itemDelimiter.setVisibility(View.VISIBLE);
                    }

                    if(itemText != null) {
                        itemText.setText(this.trackInfoDescription);
                        itemText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Posted so the scroll happens after the new text has been laid out;
                            // ScrollView.scrollTo clamps to the current content height, so
                            // scrolling at once could stop short of the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio112093.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(itemHeading != null) {
                        itemHeading.setVisibility(View.GONE);
                    }

                    if(itemDelimiter != null) {
                        itemDelimiter.setVisibility(View.GONE);
                    }

                    if(itemText != null) {
                        itemText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == DIALOG_TRACK_INFO_PROGRESS) {
            if(this.pendingTrackItem != null) {
                final AudioItem trackItem = this.pendingTrackItem;
                String assetName;
                AssetFileDescriptor afd;
                if(trackItem.type.isLiveStream()) {
                    // A URI equal to lastBadHtml skips the query and shows the dialog with
                    // TrackInfo.empty(); while lastBadHtml is null every non-null URI is queried.
                    if(this.isNewBadHtml(trackItem.uri)) {
                        this.pendingTrackItem = trackItem;
                        final Radio112093Closure15 handler = new Radio112093Closure15(this, trackItem);
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(handler);
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{trackItem.uri});
                    } else {
                        this.showTrackInfo(trackItem, TrackInfo.empty());
                    }
                } else {
                    this.pendingTrackItem = trackItem;
                    final Radio112093Closure16 handler = new Radio112093Closure16(this, trackItem);
                    if(trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(handler);
                        this.trackInfoTask = assetTask;

                        try {
                            assetName = trackItem.uri;
                            // Assets live under the playlist folder when one is set. Example:
                            // folder music and uri song.mp3 open music/song.mp3; a null or empty
                            // folder opens song.mp3.
                            String assetFolder = this.playlist != null ? this.playlist.folder : null;
                            if(assetFolder != null && !"".equals(assetFolder)) {
                                assetName = assetFolder + "/" + assetName;
                            }

                            afd = this.getAssets().openFd(assetName);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Radio112093Closure17(this, trackItem));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(handler);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else if(this.handler != null) {
                // With no pending item, Radio112093Closure18 is posted through handler instead of
                // starting a lookup.
                this.handler.post(new Radio112093Closure18(this));
            }
        }

    }

    /**
     * Clears the lookup state at once, then on the handler's thread swaps the progress dialog for
     * the info dialog. removeDialog discards the progress dialog so it is rebuilt next time, and
     * the fields are filled before showDialog so onPrepareDialog reads the new values.
     */
    private void showTrackInfo(final AudioItem trackItem, final TrackInfo trackInfo) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio112093.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    Radio112093.this.setTrackInfoFields(trackItem, trackInfo);
                    Radio112093.this.trackInfoScrollY = 0;
                    Radio112093.this.showingTrackInfo = true;
                    Radio112093.this.showDialog(DIALOG_TRACK_INFO);
                    Radio112093.this.isNewBadHtml(trackItem.uri);
                }
            });
        }

    }

    /**
     * Static bridges that let code holding a Radio112093 reference reach private members; the
     * clear helpers return the value they store, 0 or null.
     */
    static void showTrackInfo(Radio112093 radio, AudioItem trackItem, TrackInfo trackInfo) {
        radio.showTrackInfo(trackItem, trackInfo);
    }

    static int clearTrackInfoScrollY(Radio112093 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Radio112093 radio) {
        radio.pendingTrackItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio112093 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    /**
     * True for a non-null value that differs from lastBadHtml.
     */
    private boolean isNewBadHtml(final String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the cache
     * service's path for that name exists on disk.
     */
    private static boolean fileExistsInCache(Radio112093 radio, String fileName) {
        return radio.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(radio.audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Makes the service use playlist while keeping its place. If the service's playlist neither
     * matches radio.playlist nor is the same as the new one, nothing changes. Otherwise the
     * current index is carried over: the service's own index is kept when its item equals the item
     * playing, else the playing item is looked up by identity and then by URI. Example: service
     * index 3 but the playing item sits at 5 in the new list, so index 5 becomes current.
     */
    private static void syncPlaylistWithService(Radio112093 radio, Playlist playlist) {
        if(radio.audioService != null && playlist != null) {
            Playlist servicePlaylist = radio.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                if(!servicePlaylist.matches((Object)radio.playlist)) {
                    if(!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }

                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if(trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), radio.audioService.getCurrentItem())) {
                        AudioItem currentItem = radio.audioService.getCurrentItem();
                        if(currentItem != null) {
                            trackIndex = playlist.indexOf(currentItem);
                            if(trackIndex == -1) {
                                trackIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if(playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }

                // The playback state is copied both when the lists match and when the index was
                // carried over.
                playlist.playbackState = radio.audioService.getState();
            }

            // Also reached when the service had no playlist, in which case the new one is handed
            // over without any index change.
            radio.audioService.setPlaylist(playlist);
            radio.audioService.playerType = 3;
        }
    }

    /**
     * With non-empty info the title becomes the item title, a blank line and the song title; e.g.
     * Jazz Station and song Blue give two lines with an empty one between. The shoutcast section
     * lists status (online when status is non-zero), current and unique listeners, peak, maximum
     * and bitrate, one per line. Artist, album and year are set to empty, so those sections are
     * hidden; the description comes from the item.
     */
    private void setTrackInfoFields(AudioItem trackItem, TrackInfo trackInfo) {
        String shoutcast;
        String lineSeparator;
        if(trackInfo != null && trackInfo != TrackInfo.empty()) {
            lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? trackItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : trackItem.title;
            shoutcast = this.getString(trackInfo.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline);
            shoutcast = shoutcast + lineSeparator + this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)});
            shoutcast = shoutcast + lineSeparator + this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(trackInfo.peakListeners)});
            shoutcast = shoutcast + lineSeparator + this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(trackInfo.maxListeners)});
            shoutcast = shoutcast + lineSeparator + this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(trackInfo.bitrate)});
        } else {
            this.trackInfoTitle = trackItem.title;
            shoutcast = "";
        }

        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = trackItem.description;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem shareItem = null;
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(!this.shareButtonVisible) {
            menu.removeItem(R.id.share);
        } else {
            shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(2);
                if(shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, (String) null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, (String) null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, (String) null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String) null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String) null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share text preference: the service's now-playing text (unless it equals
                // no_track) followed by the URI of a remote item; otherwise the playlist's current
                // item through buildNowPlayingText; otherwise the station name in the listening_to
                // template.
                String nowPlayingText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String currentTrack = this.audioService.getNowPlayingText();
                    if (currentTrack != null && currentTrack.length() > 0 && !currentTrack.equals(this.getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, new Object[]{currentTrack});
                    }

                    AudioItem currentAudioItem = this.audioService.getCurrentItem();
                    if (currentAudioItem != null && currentAudioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }

                        nowPlayingText = nowPlayingText + currentAudioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentAudioItem = this.playlist.getCurrentItem();
                    nowPlayingText = this.buildNowPlayingText(currentAudioItem);
                }

                String shareText = nowPlayingText.length() == 0 ? this.getString(R.string.listening_to, new Object[]{StationNames.getStationName(this, this.stationNameId)}) : nowPlayingText;
                Intent sharingIntent = new Intent("android.intent.action.SEND");
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(sharingIntent);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            case R.id.refresh:
                // Saving the scroll first lets the list return to the same row after the expanded
                // playlist replaces the adapter's data.
                this.saveListState();
                this.expandPlaylist();
                this.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }

    }

    /**
     * Formats an item as its title followed by the non-empty values among artist, album and year
     * in parentheses, then the URI for remote items, all wrapped in listening_to. Example: title
     * Song, artist A, no album, year 1999 gives Song (A, 1999). Without a title the non-empty URI
     * is used alone.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackTitle = "";
        if (audioItem != null) {
            trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;
                boolean artistSet = trackArtist != null && trackArtist.length() > 0;
                boolean albumSet = trackAlbum != null && trackAlbum.length() > 0;
                boolean yearSet = trackYear != null && trackYear.length() > 0;
                if (artistSet || albumSet || yearSet) {
                    trackTitle = trackTitle + " (";
                    if (artistSet) {
                        trackTitle = trackTitle + trackArtist;
                        if (albumSet) {
                            trackTitle = trackTitle + ", " + trackAlbum;
                        }

                        if (yearSet) {
                            trackTitle = trackTitle + ", " + trackYear;
                        }
                    } else if (albumSet) {
                        trackTitle = trackTitle + trackAlbum;
                        if (yearSet) {
                            trackTitle = trackTitle + ", " + trackYear;
                        }
                    } else if (yearSet) {
                        trackTitle = trackTitle + trackYear;
                    }

                    trackTitle = trackTitle + ")";
                }

                boolean appendUri = audioItem.isRemote();
                if(appendUri) {
                    if(trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }

                    trackTitle = trackTitle + audioItem.uri;
                }
            } else {
                String audioUri = audioItem.uri;
                if (audioUri != null && audioUri.length() > 0) {
                    trackTitle = audioItem.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, new Object[]{trackTitle});
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        Intent startIntent;
        if(!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            startIntent = new Intent("com.galravik.usanycradio.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.playerConnection, 1);
        }

        IntentFilter filter;
        if(this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.galravik.usanycradio.broadcast.STATE_CHANGED");
            filter.addAction("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.usanycradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.usanycradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.usanycradio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.usanycradio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Radio112093.SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if(this.playlistReceiver == null) {
            filter = new IntentFilter("com.galravik.usanycradio.Radio112093.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.usanycradio.Radio112093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.usanycradio.Radio112093.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.usanycradio.Radio112093.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.usanycradio.Radio112093.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Radio112093.PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.updateNowPlayingUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio112093_PlaylistManager.getStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(playlistStatus == PlaylistStatus.SAVED) {
                this.schedulePlaylistLoad(86400000L);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.retainedForConfig = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Radio112093_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if(this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        if(this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * The pause button shows only while this playlist is playing and the play button otherwise, so
     * when both views exist exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && this.isPlayingThisPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean permissionGranted;
        switch(requestCode) {
            case 1:
                permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if(permissionGranted) {
                    this.setItemAsSound(this.pendingPermissionItem, 1);
                }
                break;
            case 2:
                permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if(permissionGranted) {
                    this.setItemAsSound(this.pendingPermissionItem, 2);
                }
                break;
            case 3:
                permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if(permissionGranted) {
                    this.setItemAsSound(this.pendingPermissionItem, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionType = -1;
        this.pendingPermissionItem = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQ_REPEAT_SETTINGS) {
            if(this.canWriteSettings()) {
                if(this.pendingPermissionType != -1 && this.pendingPermissionItem != -1) {
                    this.requestSoundPermission(this.pendingPermissionType, this.pendingPermissionItem);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View v) {
        if(v != null) {
            int viewId = v.getId();
            if(viewId == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    this.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(viewId == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if(viewId == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if(viewId == R.id.prev) {
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.next) {
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and confirms the new mode with a
                // toast.
                if(this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                switch(repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }
        }

    }

    @Override
    public final void onTrackClick(int trackIndex) {
        if(trackIndex < 0) {
            return;
        }

        this.playTrack(trackIndex);
        this.getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem trackItem = this.playlist.getItem(position);
            if(trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 is the "track info" entry added in onCreateItemContextMenu
        if(groupId == 6) {
            if(this.playlist != null) {
                AudioItem trackItem = this.playlist.getItem(itemId);
                if(trackItem != null) {
                    this.pendingTrackItem = trackItem;
                    this.showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }

            return true;
        }

        // The sound groups first make sure write-settings access exists, then ask for storage
        // permission; the alarm group passes 3, which is mapped to sound type 4 later.
        switch(groupId) {
            case 1:
                if(this.ringtoneAllowed) {
                    if(this.canWriteSettings()) {
                        this.requestSoundPermission(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if(this.notificationAllowed) {
                    if(this.canWriteSettings()) {
                        this.requestSoundPermission(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if(this.alarmAllowed) {
                    if(this.canWriteSettings()) {
                        this.requestSoundPermission(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if(this.shareAllowed) {
                    Intent sharingIntent = null;
                    if(this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(itemId);
                        if(trackItem != null) {
                            String nowPlayingText = this.buildNowPlayingText(trackItem);
                            String shareText = nowPlayingText.length() == 0 ? this.getString(R.string.listening_to, new Object[]{StationNames.getStationName(this, this.stationNameId)}) : nowPlayingText;
                            sharingIntent = new Intent("android.intent.action.SEND");
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(sharingIntent != null) {
                        this.startActivity(sharingIntent);
                    }
                }
                break;
            // Group 11 downloads a non-live track and plays it when done: a PLAY intent for this
            // track, playlist id and manager prefix is wrapped in a PendingIntent. Fresh
            // IdGenerator request codes keep each PendingIntent distinct, since intents differing
            // only in extras would resolve to the same one and keep its old extras. The download
            // goes to the bound cache service, or as an intent to AudioCacheService when unbound.
            case 11:
                if(this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(itemId);
                    if(trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.galravik.usanycradio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
                        if(currentPlaylist != null) {
                            playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_MANAGER_PREFIX", Radio112093_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.galravik.usanycradio.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio112093_PlaylistManager.createLoadIntent(this, "Radio112093_playlist.json");
                        // A second PendingIntent, loading Radio112093_playlist.json through the
                        // manager, travels with the play intent.
                        playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(autoplayIntent != null) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.enqueueDownload(trackItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(downloadIntent);
                            }

                            this.getEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 downloads the track without playing it afterwards.
            case 12:
                if(this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(itemId);
                    if(trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if(this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        } else {
                            this.audioCacheService.downloadFile(trackItem.uri);
                        }
                    }
                }
                break;
            // Group 13 cancels a download only through a bound cache service; unbound, nothing
            // happens.
            case 13:
                if(this.playlist != null && this.audioCacheService != null) {
                    AudioItem trackItem = this.playlist.getItem(itemId);
                    if(trackItem != null) {
                        this.audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:
                this.playTrack(itemId);
                this.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Groups 16 and 17 pause or stop, but only when the item is the current one in the
            // playlist the service is using.
            case 16:
                if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Group 18: for the current item, playback is reset and, with the cache service bound,
            // its item number set to 0; for other items only the number is reset, which needs the
            // cache service. The list is redrawn when either happened.
            case 18:
                if(this.audioService != null && this.playlist != null) {
                    boolean removed = false;
                    if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.resetPlayback();
                        if(this.audioCacheService != null) {
                            this.audioCacheService.setItemNumber(this.playlist.getUri(itemId), 0);
                        }

                        removed = true;
                    } else if(this.audioCacheService != null) {
                        this.audioCacheService.setItemNumber(this.playlist.getUri(itemId), 0);
                        removed = true;
                    }

                    if(removed) {
                        RecyclerView.Adapter adapter = this.trackList.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached file through the bound service or with a DELETE intent
            // to AudioCacheService.
            case 19:
                if(this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(itemId);
                    if(trackItem != null) {
                        if(this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", trackItem.uri);
                            this.startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteFile(trackItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A colour of -1 asks for the toolbar theme's text colour; if the theme attribute does not
     * resolve, the previous toolbarThemeColor stays. toolbarForeground starts from that colour and
     * takes the theme's accent when available. The play, pause and stop icons are tinted with
     * SRC_IN, which keeps their shape and replaces their colour, and the title and time texts get
     * the same colour.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeId));
                this.toolbarThemeColor = color;
            }
        } else {
            this.toolbarThemeColor = color;
        }

        this.toolbarForeground = this.toolbarThemeColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.toolbarForeground = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeId), this.toolbarThemeColor);
        }

        ImageView playButton;
        ImageView pauseButton;
        TextView trackTitle;
        TextView timeCurrent;
        ImageView stopButton;
        playButton = (ImageView)this.findViewById(R.id.play);
        if(playButton != null) {
            playButton.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        pauseButton = (ImageView)this.findViewById(R.id.pause);
        if(pauseButton != null) {
            pauseButton.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        trackTitle = (TextView)this.findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(this.toolbarThemeColor);
        }

        timeCurrent = (TextView)this.findViewById(R.id.time_current);
        if(timeCurrent != null) {
            timeCurrent.setTextColor(this.toolbarThemeColor);
        }

        stopButton = (ImageView)this.findViewById(R.id.stop);
        if(stopButton != null) {
            stopButton.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int themeAttribute) {
        if(toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsPanel = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controlsPanel != null) {
                controlsPanel.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColor(themeAttribute);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles manager results. LOADED and EXPANDED adopt the manager's playlist with repeat off
     * and the current shuffle mode, sync it with the service and refill the list; only LOADED
     * writes it back, refreshes the now-playing UI and restarts blinking, only EXPANDED collapses
     * the progress indicator. NOT_LOADED rebuilds by expanding. Of the ERROR statuses only
     * ERROR_EXPANDING collapses the indicator; SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistChanged;
            Playlist masterPlaylist;
            Playlist.RepeatMode masterRepeatMode;
            Playlist.ShuffleMode masterShuffleMode;
            if("com.galravik.usanycradio.Radio112093.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before this.playlist is replaced: the new list goes to the service only
                // if the service had no playlist or was playing the previous one.
                playlistChanged = Radio112093.this.audioService != null && (Radio112093.this.audioService.getPlaylist() == null || Radio112093.this.audioService.getPlaylist().isSameAs(Radio112093.this.playlist));
                masterRepeatMode = Playlist.RepeatMode.OFF;
                masterShuffleMode = Radio112093.this.getPlaylistMode();
                masterPlaylist = Radio112093_PlaylistManager.getCurrentPlaylist();
                if(masterPlaylist != null) {
                    Radio112093.this.playlist = masterPlaylist;
                    Radio112093.this.playlist.repeatMode = masterRepeatMode;
                    Radio112093.this.playlist.shuffleMode = masterShuffleMode;
                    Radio112093.syncPlaylistWithService(Radio112093.this, Radio112093.this.playlist);
                    Radio112093.this.refreshPlaylistAdapter();
                    Radio112093.this.savePlaylist();
                    if(playlistChanged) {
                        Radio112093.this.audioService.setPlaylist(Radio112093.this.playlist);
                        Radio112093.this.audioService.playerType = 3;
                    }

                    Radio112093.this.updateNowPlayingUi();
                    if(Radio112093.this.audioService != null && Radio112093.this.isPlayingThisPlaylist() && Radio112093.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio112093.this.blinker != null) {
                        Radio112093.this.blinker.start();
                    }
                }
            } else if("com.galravik.usanycradio.Radio112093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When loading fails the playlist is rebuilt by expanding the resource arrays.
                Radio112093.this.expandPlaylist();
            } else if("com.galravik.usanycradio.Radio112093.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playlistChanged = Radio112093.this.audioService != null && (Radio112093.this.audioService.getPlaylist() == null || Radio112093.this.audioService.getPlaylist().isSameAs(Radio112093.this.playlist));
                masterRepeatMode = Playlist.RepeatMode.OFF;
                masterShuffleMode = Radio112093.this.getPlaylistMode();
                masterPlaylist = Radio112093_PlaylistManager.getCurrentPlaylist();
                if(masterPlaylist != null) {
                    Radio112093.this.playlist = masterPlaylist;
                    Radio112093.this.playlist.repeatMode = masterRepeatMode;
                    Radio112093.this.playlist.shuffleMode = masterShuffleMode;
                    Radio112093.syncPlaylistWithService(Radio112093.this, Radio112093.this.playlist);
                    Radio112093.this.refreshPlaylistAdapter();
                    if(playlistChanged) {
                        Radio112093.this.audioService.setPlaylist(Radio112093.this.playlist);
                        Radio112093.this.audioService.playerType = 3;
                    }
                }

                Radio112093.this.hideRefreshAction();
            } else if(!"com.galravik.usanycradio.Radio112093.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.galravik.usanycradio.Radio112093.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any other name.
                String playlistStatus = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS");
                if(playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch(status) {
                        case ERROR_EXPANDING:
                            Radio112093.this.hideRefreshAction();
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
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galravik.usanycradio.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Every broadcast is ignored unless the service plays this activity's playlist. State changes
     * update the buttons, time text and blinking and then redraw the rows; position and
     * now-playing broadcasts update the time and title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!Radio112093.this.isPlayingThisPlaylist()) {
                return;
            }

            if("com.galravik.usanycradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.galravik.usanycradio.extra.STATE");
                intent.getIntExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 0);
                switch(AudioService.PlaybackState.valueOf(stateName)) {
                    // Stopped resets the seek bar and time, stops blinking with the time forced
                    // visible, and blanks the title unless it already shows no_track.
                    case Stopped:
                        if(Radio112093.this.seekBar == null) {
                            Radio112093.this.seekBar = (SeekBar)Radio112093.this.findViewById(R.id.seekbar);
                        }

                        if(Radio112093.this.seekBar != null) {
                            Radio112093.this.seekBar.setProgress(0);
                        }

                        Radio112093.this.setTimeText("0:00");
                        Radio112093.this.updatePlayPauseButtons(false);
                        if(Radio112093.this.blinker != null && Radio112093.this.timeCurrentView != null) {
                            Radio112093.this.blinker.stop();
                            Radio112093.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if(Radio112093.this.statusText != null && !Radio112093.this.statusText.equals(Radio112093.this.getString(R.string.no_track))) {
                            Radio112093.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio112093.this.updateNowPlayingUi();
                        Radio112093.this.updatePlayPauseButtons(true);
                        if(Radio112093.this.blinker != null && Radio112093.this.timeCurrentView != null) {
                            Radio112093.this.blinker.stop();
                            Radio112093.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused is the only state that starts the blinking.
                    case Paused:
                        Radio112093.this.updatePlayPauseButtons(false);
                        if(Radio112093.this.blinker != null) {
                            Radio112093.this.blinker.start();
                        }
                        break;
                    // Preparing already shows the pause button and resets progress to 0:00 while
                    // the track loads.
                    case Preparing:
                        if(Radio112093.this.audioService != null) {
                            Radio112093.this.setTrackTitle(Radio112093.this.audioService.getNowPlayingText());
                        }

                        Radio112093.this.updatePlayPauseButtons(true);
                        if(Radio112093.this.blinker != null && Radio112093.this.timeCurrentView != null) {
                            Radio112093.this.blinker.stop();
                            Radio112093.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if(Radio112093.this.seekBar != null) {
                            Radio112093.this.seekBar.setProgress(0);
                        }

                        Radio112093.this.setTimeText("0:00");
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = Radio112093.this.trackList.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.galravik.usanycradio.broadcast.POSITION_CHANGED".equals(action)) {
                if(Radio112093.this.seekBar != null) {
                    int position = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                    Radio112093.this.seekBar.setProgress(position);
                    Radio112093.this.setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                    Radio112093.this.setTimeText(TimeFormatter.format(position));
                }
            } else if("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.galravik.usanycradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; non-empty text arriving while the service is
                // stopped blanks the title unless it currently shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Radio112093.this.getString(R.string.no_track);
                } else if (Radio112093.this.audioService != null && Radio112093.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio112093.this.statusText != null && !Radio112093.this.statusText.equals(Radio112093.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                Radio112093.this.setTrackTitle(nowPlayingText);
            } else if(!"com.galravik.usanycradio.broadcast.TRACK_CHANGED".equals(action) && "com.galravik.usanycradio.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.galravik.usanycradio.extra.ERROR_MESSAGE");
                if(error != null) {
                    Radio112093.this.setTrackTitle(error);
                }
            }

        }
    }

    /**
     * Reconciles cache entries with the files on disk and with playback in the background;
     * doInBackground returns TRUE when it changed any entry, so onPostExecute redraws the list.
     * The radio field must be set before execute, and the worker thread reads that activity's
     * playlist and services through it.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Radio112093 radio;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Boolean result = Boolean.valueOf(false);
            boolean cacheEnabled;
            boolean autoDownloadEnabled;
            // Without both a playlist and a bound cache service nothing is checked and the result
            // stays FALSE.
            if (this.radio.playlist != null && this.radio.audioCacheService != null) {
                cacheEnabled = CacheSettings.isEnabled();
                autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                boolean playlistIsActive;
                String uri;
                AudioItem playingItem;
                int itemCount;
                if (this.radio.audioService != null) {
                    playlistIsActive = this.radio.playlist.isSameAs(this.radio.audioService.getPlaylist());
                    playingItem = null;
                    // With another playlist active each item is compared with AudioItem.empty()
                    // instead of the service's current item.
                    if (playlistIsActive) {
                        playingItem = this.radio.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }

                    itemCount = this.radio.playlist.size();

                    // Checking isCancelled on every pass lets onStop's cancel end the loop early.
                    for (int i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        AudioItem playlistItem = this.radio.playlist.getItem(i);
                        if (playlistItem != null) {
                            uri = playlistItem.uri;
                            boolean isPlayingItem = playlistItem.isSameAs(playingItem);
                            boolean modified = false;
                            if (this.radio.audioCacheService.isCached(uri)) {
                                CacheItem cacheEntry = this.radio.audioCacheService.getCacheItem(uri);
                                // An entry flagged cached loses the flag when caching is disabled
                                // or its file is gone; a DOWNLOADED entry without the flag gets it
                                // back when caching is on and the file exists, else it drops to
                                // NONE.
                                if (cacheEntry.cached) {
                                    if (!cacheEnabled
                                            || !Radio112093.fileExistsInCache(this.radio, cacheEntry.fileName)) {
                                        this.radio.audioCacheService.setItemFlag(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && Radio112093.fileExistsInCache(this.radio, cacheEntry.fileName)) {
                                        this.radio.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    modified = true;
                                }

                                // State read from the entry fetched before the updates above.
                                // QUEUED entries start downloading when auto-download is on and
                                // the item is downloadable and not live; PLAYING or STREAMING
                                // entries that are not the item now playing from this playlist
                                // become STOPPED.
                                CacheItem.CacheState currentState = cacheEntry.state;
                                if (!autoDownloadEnabled || currentState != CacheItem.CacheState.QUEUED) {
                                    if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) && (!playlistIsActive || !isPlayingItem)) {
                                        this.radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                } else if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                    this.radio.audioCacheService.downloadFile(playlistItem.uri);
                                }
                            }

                            // The playing item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playlistIsActive && isPlayingItem) {
                                if (this.radio.audioService.isPlaying()) {
                                    if (this.radio.audioService.isStreaming()) {
                                        this.radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    modified = true;
                                } else if (this.radio.audioService.isPaused()) {
                                    this.radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }

                            if (modified) {
                                result = Boolean.valueOf(true);
                            }
                        }
                    }
                } else {
                    // Without the audio service only the two file-consistency rules apply.
                    itemCount = this.radio.playlist.size();

                    for (int i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        AudioItem playlistItem = this.radio.playlist.getItem(i);
                        if (playlistItem != null) {
                            uri = playlistItem.uri;
                            if (this.radio.audioCacheService.isCached(uri)) {
                                CacheItem cacheEntry = this.radio.audioCacheService.getCacheItem(uri);
                                boolean modified = false;
                                if (cacheEntry.cached) {
                                    if (!cacheEnabled
                                            || !Radio112093.fileExistsInCache(this.radio, cacheEntry.fileName)) {
                                        this.radio.audioCacheService.setItemFlag(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && Radio112093.fileExistsInCache(this.radio, cacheEntry.fileName)) {
                                        this.radio.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    modified = true;
                                }

                                if (modified) {
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }

        /**
         * Redraws only when the task was not cancelled, something changed and the list still
         * exists.
         */
        @Override
        protected final void onPostExecute(Object paramObject) {
            Boolean result = (Boolean)paramObject;
            if (!this.isCancelled() && result && this.radio.trackList != null) {
                RecyclerView.Adapter adapter = this.radio.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
