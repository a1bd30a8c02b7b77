/*
 * Runs a radio playlist screen: it builds the station list from resource arrays or loads it
 * through Radio112090_PlaylistManager, shows it in a RecyclerView, and drives a bound AudioService
 * by starting it with play, pause, stop, next and previous action intents. onStart binds the
 * service and registers three local broadcast receivers, and onStop saves, unbinds and unregisters
 * them. Service broadcasts and syncPlaybackUi keep the title, time text, seek bar and play/pause
 * buttons in step with the service. Long-press menus open track info dialogs, set ringtones behind
 * two permission steps, share, and drive AudioCacheService downloads.
 */
package com.galravik.usanycradio;

import android.Manifest;
import android.app.Activity;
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
 * Handles clicks on the control buttons itself and receives row taps and row context-menu requests
 * from PlaylistAdapter. It overrides a set of hooks from its parent activity to supply its title,
 * layout, toolbar behaviour and analytics labels.
 */
public class Radio112090 extends AndromoActivity
                    implements View.OnClickListener,
                               PlaylistAdapter.TrackClickListener,
                               PlaylistAdapter.ItemContextMenuListener {

	@Override
	public String[] getParentClassNamesArray() {
		// Reads the class names from the string array resource activity_000_classes, so the result
		// changes with that resource and not with this code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * One static helper is shared by every instance of this activity, and isParentReachable asks
	 * it about the "material" key.
	 */
	private static AndromoActivity.ActivityHelper parentResolver
							= new AndromoActivity.ActivityHelper();

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio112090_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper with this activity and the fixed "material" key, so the
		// answer comes from that helper and not from this class.
		return parentResolver.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected void setContentView() {
		// Inflates audio_main. onCreate expects it to contain the music_controls stub, the
		// recycler list and the contentAdLayout ad container.
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected void onUserLeaveHint() {}
	
	/**
	 * Primary swatch colour set by onToolbarSwatchReady. It is only written when the swatch is not
	 * -1 and is then painted onto the music controls background.
	 */
	private int toolbarColor;

	private static boolean autoPlayEnabled = true;
	/**
	 * Last text passed to setTrackTitle. It is saved in instance state, restored in onCreate, and
	 * compared with the no_track string to decide whether a stop should blank the title.
	 */
	private String statusText;

	/**
	 * Filled from the binder in onServiceConnected and set to null in onDestroy. Almost every
	 * method checks it for null before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True between a connection and the unbind in onStop. playTrack uses it to choose between
	 * binding and only refreshing the UI.
	 */
	private boolean serviceBound;
    /**
     * Set when audioCacheConnection connects. The delete and download menu actions fall back to
     * starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop, and its loop checks for that cancellation before each
     * playlist item.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The list the adapter shows. onServiceConnected may replace it with the service's own equal
     * playlist, so that the screen and the service then share one object with one current index.
     */
    private Playlist playlist;
    private CacheSession audioCacheCallback;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not resolved yet. onCreate fills it from StationNames.getAccentColor, and the share
     * actions pass it to getStationName for their fallback text.
     */
    int themeColor = -1;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) carried across permission dialogs and
     * the write-settings screen. -1 means nothing is pending; every deny, cancel or completed
     * action resets it.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index that goes with pendingRequestCode. onRequestPermissionsResult uses it to know
     * which track to set as a sound.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast, so a new message replaces the one already showing
     * instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Starting colours, which applyToolbarColor replaces once it can read the toolbar theme or
     * receives a swatch colour.
     */
    private int iconColor = 0xdfffffff;
    private int textColor = 0xdfffffff;
    /**
     * Set when bindService is called and cleared in onStop. It stops onStart from binding a second
     * time while the first bind is still waiting for onServiceConnected.
     */
    private boolean serviceBindRequested = false;
    private boolean audioCacheBound = false;
    /**
     * These four flags gate both building the context menu and handling its items, so turning an
     * option on needs its flag to be true in both places. As initialised, only sharing is on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Controls whether onCreateOptionsMenu keeps the share item as an always-visible action or
     * removes it.
     */
    private boolean showShareAction = true;
    
    /**
     * Flipped on each blinker tick to alternate the time text between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is built, so it posts to the main thread. showTrackInfo and
     * onPrepareDialog use it to run UI work from task callbacks.
     */
    private final Handler mainHandler = new Handler();

    /**
     * The track info layout inflated in onCreateDialog(2). onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Default display rotation recorded at the end of onCreate.
     */
    private int displayRotation = -1;

    /** Scroll position for track info view. */
    int trackInfoScrollY;

    /** Title to display in track info dialog. */
    String trackInfoTitle;

    /** Album name to display in track info dialog. */
    String trackInfoAlbum;

    /** Artist name to display in track info dialog. */
    String trackInfoArtist;

    /** Publication year to display in track info dialog. */
    String trackInfoYear;

    /** Shoutcast data to display in track info dialog. */
    String trackInfoShoutcast;

    /** Description to display in track info dialog. */
    String trackInfoDescription;

    /** Track whose info is being obtained. */
    AudioItem pendingTrackInfoItem;

    /** Task for obtaining track info. */
    TrackInfoTask trackInfoTask;
    
	/** Address for which no track info could be obtained. */
	volatile String lastBadHtml;

    /** True while the track info dialog is showing. */
    boolean showingTrackInfo;

    /**
     * True when the track resource arrays need expansion through Radio112090_PlaylistManager. It
     * decides between loading and building the playlist in onCreate, reloading in onRestart and
     * saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. onServiceConnected or
     * refreshList, whichever can act first, consumes it once.
     */
    private boolean autoPlayOnStart;
    /**
     * Set just before a configuration change retains state, and cleared in the next onPause.
     */
    private boolean configurationChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item captured in onCreateOptionsMenu. It is null before the menu exists or when
     * refresh was removed, in which case showRefreshButton only records progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can show it
     * once the item is available. It is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item. It becomes true when the playlist is loaded
     * through the manager.
     */
    private boolean refreshNeeded;
	/**
	 * Track to start automatically, taken from the "AutoPlayTrack" intent extra. -1 means none,
	 * and it is reset after one use.
	 */
	private int autoPlayTrackIndex = -1;
	
    /**
     * Receives the AudioService binding that onStart and playTrack request, and reconciles this
     * screen's playlist with whatever the service already holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
        	// The service object is read from the binder's serviceRef; code below checks it for
        	// null before using it.
        	audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes the controls before the playlist handoff, so a service that is already
            // playing shows its state straight away.
            syncPlaybackUi();
        	// A service paused on this same playlist restarts the blinking time text that onStop's
        	// view reset would otherwise leave steady.
        	if (audioService != null && isPlayingPlaylist()
        			&& audioService.getState() == AudioService.PlaybackState.Paused) {
        		if (blinker != null) {
        			blinker.start();
        		}
        	}
            if (playlist != null && audioService != null) {
            	Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this screen's list, with
                // playerType set to 3 and autoplay turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                	audioService.setPlaylist(playlist);
                	audioService.playerType = 3;
                	audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                	playlist = servicePlaylist;
                	audioService.playerType = 3;
                	audioService.setAutoPlay(false);
                	PlaylistAdapter adapter
            			= (PlaylistAdapter) recyclerView.getAdapter();
                	if (adapter != null) {
                		adapter.setPlaylist(servicePlaylist);
                	}
                }
                // An explicit track index wins over the start-of-launch flag. Both are cleared
                // afterwards so that a later reconnect does not start playback again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                	// Track 0 starts only if the service is stopped, or paused on a different
                	// playlist. A service paused on this playlist is left paused.
                	if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                		playTrack(0);
                	}
                	autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. Its callbacks set audioCacheService and audioCacheBound
     * that the cache actions and CacheSyncTask read.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder binder) {
        	audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        	audioCacheBound = true;
			// Selects the shared "audio_cache.dat" cache before calling mergeAndDelete with this
			// activity's own cache file name.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio112090_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
        	audioCacheBound = false;
        	// Disconnecting also drops audioCacheCallback along with the bound flag.
        	audioCacheCallback = null;
        }
    };

    
    /** Time blinker for showing that playback is paused. */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    	@Override
    	public final void run() {
    		// The view may not have been looked up yet, so ticks before that do nothing.
    		if (timeCurrentView != null) {
    			// The first tick hides the text because blinkVisible starts false, the second
    			// shows it, and so on, giving the blink while paused.
    			timeCurrentView.setVisibility(blinkVisible
    												? View.VISIBLE
    												: View.INVISIBLE);
    			blinkVisible = !blinkVisible;
    		}
    	}
    });
    
    /**
     * Helper to update the time indicator only while playback is progressing.
     * Used to eliminate the waste of sending messages when playback is not
     * progressing.
     */
    private Runnable progressUpdater = new Runnable() {
    	@Override
    	public final void run() {
    		if (audioService != null) {
        		int newPosition;
    			if (seekBar != null) {
	    			// A position of -1 means the service has none; the seek bar still receives -1
	    			// and the time reads 0:00.
	    			newPosition = audioService.getPosition();
	    			if (newPosition != -1) {
	    				seekBar.setProgress(newPosition);
    					setTimeText(TimeFormatter.format(newPosition));
	            	} else {
	            		seekBar.setProgress(newPosition);
    					setTimeText("0:00");
	            	}
	    			// The updater reposts itself every 1000 ms only while the service reports
	    			// playing, so the chain ends by itself on pause or stop and syncPlaybackUi
	    			// starts it again.
	    			if (audioService.isPlaying()) {
	    				seekBar.postDelayed(progressUpdater, 1000);
	    			}
    			} else {
	    			// Without a seek bar only the time text is updated, and the chain is posted on
	    			// the time view instead.
	    			newPosition = audioService.getPosition();
	    			if (newPosition != -1) {
    					setTimeText(TimeFormatter.format(newPosition));
	            	} else {
    					setTimeText("0:00");
	            	}
	    			if (audioService.isPlaying()) {
	    	    		timeCurrentView.postDelayed(progressUpdater, 1000);
	    			}
    			}
    		}
    	}
    };

    /**
     * Static helpers give any holder of a Radio112090 reference access to its package-private
     * track info state. Each clear method returns the cleared value, which is 0 or null.
     */
    static void showTrackInfo(Radio112090 radio, AudioItem item, TrackInfo trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    static int clearTrackInfoScrollY(Radio112090 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Radio112090 radio) {
        radio.pendingTrackInfoItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio112090 radio) {
        radio.trackInfoTask = null;
        return null;
    }
    
    /**
     * Builds share text as "title (album, artist, year)", appends the uri for remote items, and
     * falls back to the uri alone when there is no title. The result is always wrapped in the
     * listening_to string. For example, title "Song A", no album, artist "Artist B" and year
     * "1999" give "Song A (Artist B, 1999)".
     */
    private String describeItem(AudioItem item) {
    	String result = "";
    	if (item != null) {
        	String itemTitle = item.title;
        	
        	if (itemTitle != null && itemTitle.length() > 0) {
            	String album = item.album;
            	String artist = item.artist;
            	// The local variable genre is filled from item.year. Each non-empty part is joined
            	// with ", " and the whole group is only added when at least one part exists.
            	String genre = item.year;
            	boolean hasAlbum = album != null && album.length() > 0;
            	boolean hasArtist = artist != null && artist.length() > 0;
            	boolean hasGenre = genre != null && genre.length() > 0;
            	
            	if (hasAlbum || hasArtist || hasGenre) {
	    			itemTitle += " (";
	    			if (hasAlbum) {
	    				itemTitle += album;
	    				if (hasArtist) {
	    					itemTitle += ", " + artist;
	    				}
	    				if (hasGenre) {
	    					itemTitle += ", " + genre;
	    				}
	    			} else if (hasArtist) {
	    				itemTitle += artist;
	    				if (hasGenre) {
	    					itemTitle += ", " + genre;
	    				}
	    			} else if (hasGenre) {
        				itemTitle += genre;
	    			}
	    			itemTitle += ")";
            	}
            	// A remote item gets a space and its uri after the title, so the shared text
            	// carries the stream address.
            	result = item.isRemote() ? itemTitle + " " + item.uri
    						: itemTitle;
        	} else {
        		// With no title, the uri alone is used if present; otherwise result stays empty
        		// before the listening_to wrapping.
        		String itemFileName = item.uri;
        		if (itemFileName != null && itemFileName.length() > 0) {
        			result = item.uri;
        		}
        	}
    	}
    	return getString(R.string.listening_to, result);
    }

    /**
     * Sets item trackIndex as a sound once external storage write permission is held. Codes 1, 2
     * and 3 select ringtone, notification and alarm. Both values are stored first so the
     * asynchronous permission result can finish the job.
     */
    private void setSoundWithPermission(final int requestCode,
    									final int trackIndex) {
    	pendingRequestCode = requestCode;
    	pendingTrackIndex = trackIndex;
    	if (ContextCompat.checkSelfPermission(
    			this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
    		// Should we show an explanation?
    		if (ActivityCompat.shouldShowRequestPermissionRationale(this,
    												Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
    			// When the platform asks for a rationale, a confirm dialog explains why. Only its
    			// OK button goes on to the system permission request, whose result arrives in
    			// onRequestPermissionsResult.
    			showConfirmDialog(getString(R.string.file_save_permission_request),
    					new DialogInterface.OnClickListener() {
    						@Override
    						public final void onClick(
    								DialogInterface dialog,
    								int whichButton) {
    							switch (whichButton) {
	    							case DialogInterface.BUTTON_NEGATIVE:
	    								pendingRequestCode = -1;
	    								pendingTrackIndex = -1;
	    								break;
	    								
	    							case DialogInterface.BUTTON_POSITIVE:
	    								// pendingRequestCode is used as the request code, so
	    								// onRequestPermissionsResult sees the same 1, 2 or 3 and
	    								// maps it to a ringtone type.
	    								ActivityCompat.requestPermissions(
	    								
	    										Radio112090.this,
	    										new String[]
	    										{ Manifest.permission
	    											.WRITE_EXTERNAL_STORAGE },
	    										pendingRequestCode);
	    								break;
	    									
	    							default:
	    								pendingRequestCode = -1;
	    								pendingTrackIndex = -1;
	    								break;
    							}
    						}
    					},
    					new DialogInterface.OnCancelListener() {
    						@Override
    						public final void onCancel(
    								DialogInterface dialog) {
    							pendingRequestCode = -1;
    							pendingTrackIndex = -1;
    						}
    					});
    		} else {
    			// No explanation needed, we can request
    			// the permission.
    			ActivityCompat.requestPermissions(this,
    					new String[]
    					{ Manifest.permission
    						.WRITE_EXTERNAL_STORAGE },
    					requestCode);
    			}
    	} else {
    		// Permission was already granted.

    		// Set the item as a ringtone, notification, or alarm sound.
			switch (requestCode) {
			// These codes match the context menu group ids and the cases in
			// onRequestPermissionsResult. Any other code does nothing, though the pending values
			// are still cleared.
			case 1:
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
			// Clearing after acting stops a later write-settings result (request 50) from
			// repeating the same sound request.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
    	}
    }

    /**
     * Background pass that brings each playlist item's cache record in line with the files on disk
     * and with the service's playback state. The radio field must be set before execute, because
     * doInBackground dereferences it. It returns a Boolean telling onPostExecute whether the list
     * needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
    	
    	Radio112090 radio;
    	
		@Override
		protected final Object doInBackground(Object[] params) {
    		boolean cacheChanged = false;
        	if (radio.playlist != null && radio.audioCacheService != null) {
        		// latestMode (CacheSettings.isEnabled) keeps an item's cached mark only while its
        		// file exists. rejectPending (CacheSettings.isAutoDownloadEnabled) starts
        		// downloads for queued items.
        		boolean latestMode = CacheSettings.isEnabled();
        		boolean rejectPending = CacheSettings.isAutoDownloadEnabled();
        		
                if (radio.audioService != null) {
	        		// When the service is on another playlist, an empty placeholder item stands in
	        		// for the current one, and every playback check below also requires
	        		// isPlayingPlaylist.
	        		boolean isPlayingPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					AudioItem audioItem = isPlayingPlaylist
		            						? radio.audioService.getCurrentItem()
		            						: AudioItem.empty();
		            							
					int cacheIndex;
					int cacheCount = radio.playlist.size();
					String itemUrl;
					CacheItem cacheItem;
					boolean isAudioItem;
					for (cacheIndex = 0; cacheIndex < cacheCount; cacheIndex++) {
		                // Cancellation is checked once per item, so onStop's cancel(true) ends the
		                // loop before the next item is read.
		                if (isCancelled()) {
		                	break;
		                }
						AudioItem item = radio.playlist.getItem(cacheIndex);
						if (item != null) {
			        		itemUrl = item.uri;
			        		isAudioItem = item.isSameAs(audioItem);

							if (radio.audioCacheService.isCached(itemUrl)) {
								cacheItem = radio.audioCacheService.getCacheItem(itemUrl);
								// A record marked cached keeps that mark only when latestMode is
								// on and its named file still exists under getCachePath; otherwise
								// the flag is cleared.
								if (cacheItem.cached) {
					        		boolean clearItemCache = true;
					        		if (latestMode
										&& radio.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0)  {
										String path
					    						= radio.audioCacheService.getCachePath(cacheItem.fileName);
					        			File file = new File(path);
					        			if (file.exists()) {
					        				clearItemCache = false;
					        			}
					        		}

					        		if (clearItemCache) {
					        			radio.audioCacheService.setItemFlag(itemUrl, false);
										cacheChanged = true;
					        		}
								} else {
									// A record not marked cached but in state DOWNLOADED gets its
									// flag back when the file exists, or is reset to NONE when it
									// does not. Either way the list is marked changed.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
						        		boolean clearItemCache = true;
						        		if (latestMode
											&& radio.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0) {
											String path
												= radio.audioCacheService.getCachePath(cacheItem.fileName);
						        			File file = new File(path);
						        			if (file.exists()) {
												clearItemCache = false;
						        			}
						        		}
						        		
						        		if (clearItemCache) {
						        			radio.audioCacheService.setItemStatus(itemUrl,
					        												CacheItem.CacheState.NONE);
						        		} else {
						        			radio.audioCacheService.setItemFlag(itemUrl, true);
						        		}
										cacheChanged = true;
									}
								}
								
								CacheItem.CacheState cacheState
														= cacheItem.state;
								// Queued items are downloaded only when auto-download is on and
								// the item is downloadable and not a live stream.
								if (rejectPending
										&& cacheState
												== CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()
											&& !item.type.isLiveStream()) {
										radio.audioCacheService.downloadFile(itemUrl);
									}
            				    } else if ((cacheState
											== CacheItem.CacheState.PLAYING)
											|| (cacheState
													== CacheItem.CacheState.STREAMING)) {
											// Any item still recorded as PLAYING or STREAMING that
											// is not the service's current item on this playlist
											// is marked STOPPED.
											if (!isPlayingPlaylist || !isAudioItem) {
												radio.audioCacheService.setItemStatus(itemUrl,
							        											CacheItem.CacheState.STOPPED);
												cacheChanged = true;
											}
								}
							}

							// The service's current item gets STREAMING, PLAYING or PAUSED from
							// the live service state. A service that has not started gives NONE,
							// and the record is then left untouched.
							if (isPlayingPlaylist && isAudioItem) {
				            	CacheItem.CacheState cacheState;
			            	    if (radio.audioService.isPlaying()) {
			            	       if (radio.audioService.isStreaming()) {
										cacheState
			            					= CacheItem.CacheState.STREAMING;
									} else {
										cacheState
			            					= CacheItem.CacheState.PLAYING;
			            	       }
	    	                } else if (radio.audioService.isPaused()) {
										cacheState
				            					= CacheItem.CacheState.PAUSED;
	    	                } else {
	    	                	cacheState
	    	                		= CacheItem.CacheState.NONE;  // Not started.
	    	                }
		        				
			        	    if (cacheState != CacheItem.CacheState.NONE) {
				        		radio.audioCacheService.setItemStatus(itemUrl, cacheState);
								cacheChanged = true;
			        	    }
							}
						}
					}
        		} else {
					// Without a bound service only the file-versus-flag reconciliation runs, and
					// no playback states are written.
					int cacheIndex;
					int cacheCount = radio.playlist.size();
					String itemUrl;
					CacheItem cacheItem;
        			for (cacheIndex = 0; cacheIndex < cacheCount; cacheIndex++) {
		                if (isCancelled()) {
		                	break;
		                }
						AudioItem item = radio.playlist.getItem(cacheIndex);
						if (item != null) {
			        		itemUrl = item.uri;
							if (radio.audioCacheService.isCached(itemUrl)) {
								cacheItem = radio.audioCacheService.getCacheItem(itemUrl);
								if (cacheItem.cached) {
					        		boolean clearItemCache = true;
					        		if (latestMode
										&& radio.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0)  {
										String path
				    						= radio.audioCacheService.getCachePath(cacheItem.fileName);
					        			File file = new File(path);
					        			if (file.exists()) {
					        				clearItemCache = false;
					        			}
					        		}
					        		
					        		if (clearItemCache) {
					        			radio.audioCacheService.setItemFlag(itemUrl, false);
					        		} else {
					        			// continue skips the cacheChanged mark when nothing was
					        			// altered. For example, a cached item whose file exists,
					        			// or an uncached item not in DOWNLOADED, leaves the list
					        			// unchanged.
					        			continue;
					        		}
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
					        		boolean clearItemCache = true;
					        		if (latestMode
										&& radio.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0) {
										String path
											= radio.audioCacheService.getCachePath(cacheItem.fileName);
					        			File file = new File(path);
					        			if (file.exists()) {
					        				clearItemCache = false;
					        			}
					        		}
					        		
					        		if (clearItemCache) {
					        			radio.audioCacheService.setItemStatus(itemUrl,
		        													CacheItem.CacheState.NONE);
					        		} else {
					        			radio.audioCacheService.setItemFlag(itemUrl, true);
					        		}
								}
								cacheChanged = true;
							}
						}
					}
        		}
        	}
        	return cacheChanged;
    	}
    	
    	@Override
    	protected final void onPostExecute(Object result) {
    		// doInBackground always returns a boolean, so the cast is safe here. The adapter is
    		// redrawn only when the task was not cancelled and some record changed.
    		Boolean cacheChanged = (Boolean) result;
    		if (!isCancelled()) {
	    		if (cacheChanged && radio.recyclerView != null) {
	        		RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
	            	if (adapter != null) {
	                	adapter.notifyDataSetChanged();
	            	}
	        	}
    		}
    	}
    	
    	@Override
    	protected final void onCancelled() {
    	}
    }
    
    /**
     * Finishes a track info fetch, possibly from a background callback. The task and pending item
     * are cleared at once, and the view work is posted to the main thread, where it closes the
     * progress dialog (3), fills the fields and opens the info dialog (2).
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
    	trackInfoTask = null;
    	pendingTrackInfoItem = null;
    	if (mainHandler != null) {
        	mainHandler.post(new Runnable() {
    	    	@Override
    	    	public final void run() {
            		removeDialog(3);
            		// The empty marker is compared by reference with TrackInfo.empty(). Any other
            		// result adds the stream's song title under the item title, separated by two
            		// line breaks.
            		if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            			String nl = System.getProperty("line.separator");
        				trackInfoTitle = trackInfo.getSongTitle().length() > 0
										 ? item.title + nl + nl
												+ trackInfo.getSongTitle()
										: item.title;
        				// Builds one line each for online or offline status, current and unique
        				// listeners, peak listeners, maximum listeners and bitrate. An empty value
        				// later hides the whole section in onPrepareDialog.
        				trackInfoShoutcast = getString(trackInfo.status != 0
														? R.string.metadata_status_online
														: R.string.metadata_status_offline) + nl
										+ getString(R.string.metadata_current_listeners,
												trackInfo.currentListeners, trackInfo.uniqueListeners) + nl
										+ getString(R.string.metadata_peak_listeners,
												trackInfo.peakListeners) + nl
										+ getString(R.string.metadata_max_listeners,
												trackInfo.maxListeners) + nl
										+ getString(R.string.metadata_bitrate,
												trackInfo.bitrate);
            		} else {
        				trackInfoTitle = item.title;
        				trackInfoShoutcast = "";
            		}
    				// Artist, album and year are set empty, so onPrepareDialog hides those three
    				// sections for these results.
    				trackInfoArtist = "";
    				trackInfoAlbum = "";
    				trackInfoYear = "";
    				trackInfoDescription = item.description;
    				trackInfoScrollY = 0;
    				// showingTrackInfo must be true before showDialog, because onPrepareDialog(2)
    				// fills the views only when it is set.
    				showingTrackInfo = true;
    				
    				showDialog(2);
			        hasChangedHtml(item.uri);
    	    	}
        	});
    	}
    }
    
    
    /**
     * Displays a dialog with a message and buttons.
     * 
     * @param message
     *            the message to display
     * @param listener
     *            called when the user selects a button
     * @param cancelListener
     *            called when the dialog has been cancelled
     */
    private void showConfirmDialog(String message, 
    							   DialogInterface.OnClickListener listener,
    							   DialogInterface.OnCancelListener cancelListener) {
		// Both buttons get the same listener, so callers tell OK from Cancel by the whichButton
		// value. Dismissing without a button goes to cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this)
    		.setMessage(message)
    		.setPositiveButton(android.R.string.ok, (android.content.DialogInterface.OnClickListener)listener)
    		.setNegativeButton(android.R.string.cancel, (android.content.DialogInterface.OnClickListener)listener)
    		.setOnCancelListener((android.content.DialogInterface.OnCancelListener)cancelListener)
    		.create().show();
    }

	/**
	 * Shows either the play or the pause button.
	 *
	 * @param playing
	 * 		true if music is playing and the pause button should be shown
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when playback is running and the service is on this
		// playlist; in every other case the play button shows. Both buttons are looked up lazily
		// because onStop drops some view references.
		boolean showPause = playing && isPlayingPlaylist();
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
     * Returns true for any non-null address that differs from lastBadHtml. While lastBadHtml is
     * null, every non-null address counts as changed.
     */
    private boolean hasChangedHtml(String aHtml)
    {
    	return aHtml != null
					&& !aHtml.equals(lastBadHtml);
    }

	/**
	 * Displays a toast message.
	 *
	 * @param aMessage the text to display
	 */
	private void showToast(String aMessage)
	{
		// Null or empty messages are ignored. The single Toast is created on first use and its
		// text is replaced each time.
		if (aMessage != null
				&& aMessage.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(aMessage);
				toast.show();
			}
		}
	}

	/**
	 * Gets the user's authorization to write global setting to the system.
	 */
	private void requestWriteSettingsPermission(final int requestCode,
												final int trackIndex) {
    	pendingRequestCode = requestCode;
    	pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(
							DialogInterface dialog,
							int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The "package:" uri limits the settings screen to this
								// application.
								i.setData(Uri.parse("package:com.galravik.usanycradio"));
								startActivityForResult(i, 50);
								break;

							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(
							DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

    /**
     * The time view is looked up on first use and again after onStop, which clears view references
     * in its own lifecycle.
     */
    private void setTimeText(String theText) {
    	if (timeCurrentView == null) {
    		timeCurrentView = (TextView) findViewById(R.id.time_current);
    	}
    	if (timeCurrentView != null) {
        	timeCurrentView.setText(theText);
    	}
    }
    
    /**
     * Colours the control icons and texts. A toolbarColor of -1 means the colour is derived from
     * the toolbar theme's text colour. textColor starts equal to iconColor and becomes the theme
     * accent when the theme resolves, while the views themselves use iconColor.
     */
    private void applyToolbarColor(int toolbarColor) {
		if (toolbarColor == -1) {
			int resolvedToolbarTheme
                    = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			// If the toolbar theme attribute does not resolve, iconColor keeps its previous value.
			if (resolvedToolbarTheme != 0) {
				iconColor
					= ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, resolvedToolbarTheme));
			}
		} else {
			iconColor = toolbarColor;
		}

		textColor = iconColor;
		int resolvedToolbarTheme
            	= ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resolvedToolbarTheme != 0) {
			textColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this,
							resolvedToolbarTheme), iconColor);
		}
    	
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			// SRC_IN replaces the icon's own colour with iconColor while keeping its shape.
			playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(iconColor);
		}
		
		// This local variable shadows the field, so the field is neither set nor replaced here.
		TextView timeCurrentView
					= (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(iconColor);
		}
		
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

    }

    /**
     * Checks, in order, that storage is mounted, a playlist exists, the index is valid, the item
     * is not a live stream, and the device has telephony (this last check only for ringtones). It
     * then hands the item, playlist folder and type to SetRingtoneService. Each failed check shows
     * a long toast naming the reason.
     */
    private void setRingtoneFromItem(final int index,
    								 final int ringtoneType) {
    	if (isExternalStorageMounted()) {
        	if (playlist != null) {
        		AudioItem item = (playlist.isValidIndex(index)
    					? playlist.getItem(index) 
						: null);
            	if (item != null) {
            		if (!item.type.isLiveStream()) {
            			if (hasTelephony()
            					|| ringtoneType != RingtoneManager.TYPE_RINGTONE) {
			    			Intent intent = new Intent(this, SetRingtoneService.class);
			    			intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_ITEM", item);
			    			intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			    			intent.putExtra("com.galravik.usanycradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			    			startService(intent);
            			} else {
            				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            			}
            		} else {
            			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
            									getRingtoneTypeName(ringtoneType)),
														Toast.LENGTH_LONG).show();
            		}
            	} else {
                	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            	}
        	} else {
            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
    	} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
											getRingtoneTypeName(ringtoneType)),
														Toast.LENGTH_LONG).show();
    	}
	}

	/**
	 * Sets the track title view to a specified string.
	 *
	 * @param title the string to display
	 */
	private void setTrackTitle(String title) { 
		// statusText is recorded even when the view cannot be found, so the title survives until
		// the layout is available or the activity is recreated.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Moves the playlist cursor, then asks the service to play the adapter's item at trackIndex.
	 * recyclerView must already exist, since it is dereferenced. Nothing is sent when the adapter
	 * has no item there or the service is not connected.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter
			= (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem;
    	if (adapter != null) {
    		audioItem = (AudioItem)adapter.getItem(trackIndex);
		} else {
			audioItem = null;
		}

		if (audioItem != null && audioService != null) {
			// The service receives this playlist before the play intent, so TRACK_INDEX refers to
			// this list.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent audioActionIntent
					= new Intent(audioService.getPlayAction(), null,
								 this, audioService.getClass());
			audioActionIntent.putExtra(
							"com.galravik.usanycradio.extra.TRACK_INDEX", trackIndex);

			startService(audioActionIntent);
			// Dropping the view reference makes syncPlaybackUi fetch the service's now-playing
			// text again, because it only sets the title when this reference is null.
			trackTitleView = null;
			
            if (!serviceBound) {
            	serviceBindRequested = true;
				// When not yet bound, the same play intent is used to bind, and onServiceConnected
				// then refreshes the UI.
				bindService(audioActionIntent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			} else {
                syncPlaybackUi();
            }
	    }
    }

   /**
	 * Plays the playlist item selected by the user.
	 *
	 * @param index
	 * 		the index of the selected item in the current items list
	 */
	@Override
	public final void onTrackClick(int index) {
		// Negative indices are ignored.
		if (index >= 0) {
   			playTrack(index);
			getEventPrefix();
			getActivityTitleForAnalytics();
		}
	}

	private static String getEventPrefix() {
		// Produces "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its label for toasts, and throws IllegalArgumentException for
	 * any other value.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int typeResId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			typeResId = R.string.alarm_sound;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			typeResId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_RINGTONE:
			typeResId = R.string.ringtone;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(typeResId);
	}

	/**
	 * Fills the context menu for a long-pressed playlist item.
	 *
	 * @param menu contains context menu items
	 * @param index the index of the selected item
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu,
											 int index) {
		// Each entry's group id encodes the action and its item id carries the row index;
		// onContextItemSelected decodes both. Nothing is added for an invalid index.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);

                // The track info entry is added only when the row has an item; a null item gets
                // the generic menu title instead.
                menu.add(6, index, 0,
                            R.string.audio_context_menu_track_info);

			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone needs both its flag and telephony, matching the check in
			// setRingtoneFromItem.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, index, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(2, index, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(3, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, index, 0,
						R.string.audio_context_menu_share);
			}
		}
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 returns from the write-settings screen. If the right is still missing the
		// pending request is dropped; otherwise it continues into the storage permission step.
		if (requestCode == 50) {
			if (!canWriteSettings()) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			} else {
				if (pendingRequestCode != -1
						&& pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRequestCode,
							pendingTrackIndex);
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when a widget is clicked by the user.
     * See the associated layout XML file for details.
     * 
     * @param view
     *            the widget that was clicked.
     */
    @Override
    public void onClick(View view) {
    	// Dispatches the control buttons by view id. Buttons that need the service do nothing
    	// while it is unbound.
    	if (view != null) {
    		int id = view.getId();
 
    		if (id == R.id.play) {
        		if (audioService != null) {
            		// Play hands the service this playlist and sends the playlist's current index,
            		// or 0 when there is no playlist, with PLAYER_TYPE 3.
            		audioService.setPlaylist(playlist);
        			audioService.playerType = 3;
            		
    				Intent playIntent
					= new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
    				playIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX",
						(playlist != null)
							? playlist.getCurrentIndex()
							: 0);
    				playIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
					startService(playIntent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
				}
    		} else if (id == R.id.pause) {
        		if (audioService != null) {
    				Intent pauseIntent
    								= new Intent(audioService.getPauseAction(), null,
							 				     this, audioService.getClass());
					startService(pauseIntent);
        		}
    		} else if (id == R.id.stop) {
        		if (audioService != null) {
    				Intent stopIntent
							= new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
					startService(stopIntent);
        		}
    		} else if (id == R.id.prev) {
    			// When the service is on this playlist, previous is sent to the service. Otherwise
    			// only the local cursor moves and the list is redrawn, so the highlighted row
    			// changes without playing anything.
    			if (isPlayingPlaylist()) {
					Intent prevIntent
								= new Intent(audioService.getPreviousAction(), null,
					 				         this, audioService.getClass());
					startService(prevIntent);
    			} else if (playlist != null) {
    				playlist.previous();
    				RecyclerView.Adapter adapter
    							= recyclerView.getAdapter();
    				if (adapter != null) {
                    	adapter.notifyDataSetChanged();
    				}
    			} else {
                	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
    		} else if (id == R.id.next) {
    			if (isPlayingPlaylist()) {
	    			Intent nextIntent
								= new Intent(audioService.getNextAction(), null,
					 				         this, audioService.getClass());
					startService(nextIntent);
    			} else if (playlist != null) {
    				// Stepping forward is tagged MANUAL, unlike advances caused by a track ending.
    				playlist.advance(Playlist.AdvanceReason.MANUAL);
    				RecyclerView.Adapter adapter
    							= recyclerView.getAdapter();
    				if (adapter != null) {
                    	adapter.notifyDataSetChanged();
    				}
    			} else {
                	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
        	} else if (id == R.id.indicator_shuffle) {
        		// Toggles between SEQUENTIAL and SHUFFLE based on getShuffleMode, and shows a
        		// toast saying whether shuffle is now on or off.
        		Playlist.ShuffleMode newMode
        				= (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
    							? Playlist.ShuffleMode.SHUFFLE
    							: Playlist.ShuffleMode.SEQUENTIAL;
    			int messageId = (newMode == Playlist.ShuffleMode.SEQUENTIAL)
    								? R.string.audio_shuffle_is_off
    								: R.string.audio_shuffle_is_on;	
    			setShuffleMode(newMode, getString(messageId));
    		} else if (id == R.id.indicator_repeat) {
    			Playlist.RepeatMode currentMode = Playlist.RepeatMode.OFF;
    			// Each case sets the next mode in the OFF, ONE_TRACK, ALL_TRACKS cycle and shows a
    			// toast describing it.
    			switch (currentMode) {
    			case OFF:
    				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
    						getString(R.string.repeating_current_song));
    				break;

    			case ONE_TRACK:
    				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
    						getString(R.string.repeating_all_songs));
    				break;

    			case ALL_TRACKS:
    				setRepeatMode(Playlist.RepeatMode.OFF,
    						getString(R.string.repeat_is_off));
    				break;

    			default:
            		break;
    			}
			}
    	}
    }

    /**
     * Called when a context menu item is selected.
     * 
     * @param item
     *            the selected context menu item.
     * @return true if the request was handled, false otherwise.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index from onCreateItemContextMenu, and the group id picks the
        // action. An id of -1 and any unknown group go to the parent.
        int id = item.getItemId();
        if (id != -1) {
            boolean logClick = false;
            Intent sendIntent = null;

            switch (item.getGroupId()) {
            // Track info stores the row's item and opens the progress dialog; its onPrepareDialog
            // starts the fetch.
            case 6:
            	if (playlist != null) {
	                AudioItem audioItem = playlist.getItem(id);
	                if (audioItem != null) {
	                	pendingTrackInfoItem = audioItem;
	    				showDialog(3);
	                }
            	}
                break;
                
            case 1:
                if (ringtoneAllowed) {
                	// Sound actions go straight to the storage permission step when settings can
                	// be written, or first through the write-settings screen.
                	if (canWriteSettings()) {
                    	setSoundWithPermission(1, id);
                	} else {
                		requestWriteSettingsPermission(1, id);
                	}
                }
                break;

            case 2:
                if (notificationAllowed) {
                	if (canWriteSettings()) {
	                	setSoundWithPermission(2, id);
                	} else {
                		requestWriteSettingsPermission(2, id);
                	}
                }
                break;

            case 3:
                if (alarmAllowed) {
                	if (canWriteSettings()) {
	                	setSoundWithPermission(3, id);
                	} else {
                		requestWriteSettingsPermission(3, id);
                	}
                }
                break;

            case 4:
                if (shareAllowed) {
                	AudioItem itemToShare;
            		int errorMessageId = 0;
	            	if (playlist != null) {
	                	itemToShare = playlist.getItem(id);
	                	if (itemToShare != null) {
		                	
		                	// The share text comes from describeItem; an empty string falls back
		                	// to the station name derived from themeColor.
		                	String msg = describeItem(itemToShare);
		                	if (msg.length() == 0) {
		                		msg = getString(R.string.listening_to,
		                						StationNames.getStationName(
		                								this, themeColor));
		                	}
	                		
	                		sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
	                	} else {
		                	errorMessageId = R.string.error_could_not_get_selected_item;
		                	Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
	                	}
	            	} else {
	                	errorMessageId = R.string.error_no_playlist;
	                	Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
	            	}
	
            		if (sendIntent != null) {
	        			startActivity(sendIntent);
            		}
                }
                break;

            // Both groups 14 and 15 play the row, and logClick is set.
            case 14:
            case 15:
                playTrack(id);
                logClick = true;
                break;

        	case 17:
        		if (audioService != null
                        && playlist != null) {
                    // Stop only acts when the service holds this playlist and the row is its
                    // current index, so stopping another row leaves playback alone.
                    boolean playingThisTrack
                        = playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(id);
                    if (playingThisTrack) {
		    			audioService.playerType = 3;
		    			audioService.setAutoPlay(false);
		                Intent stopIntent
									= new Intent(audioService.getStopAction(), null,
											     this, audioService.getClass());
						startService(stopIntent);
					}
        		}
				break;

			case 16:
        		if (audioService != null
                        && playlist != null) {
                    // Pause has the same guard as stop: only the service's current row on this
                    // playlist is paused.
                    boolean playingThisTrack
                        = playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(id);
                    if (playingThisTrack) {
		    			audioService.playerType = 3;
		    			audioService.setAutoPlay(false);
		                Intent pauseIntent
									= new Intent(audioService.getPauseAction(), null,
		                									this, audioService.getClass());
						startService(pauseIntent);
        			}
        		}
				break;

			case 18:
        		if (audioService != null
                        && playlist != null) {
        			// Reset on the playing row also resets the service's playback. Either way the
        			// cache record's number is set to 0, and the list is redrawn only when
        			// something was reset.
        			boolean itemReset = false;
                    boolean playingThisTrack
                        = playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(id);
                    if (playingThisTrack) {
		    			audioService.playerType = 3;
		    			audioService.setAutoPlay(false);
		    			audioService.resetPlayback();
		    			if (audioCacheService != null) {
		    				audioCacheService.setItemNumber(playlist.getUri(id), 0);
		    			}
		    			itemReset = true;
                    } else if (audioCacheService != null) {
                    	audioCacheService.setItemNumber(playlist.getUri(id), 0);
                    	itemReset = true;
                    }
                    if (itemReset) {
                    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    	if (adapter != null) {
                    		adapter.notifyDataSetChanged();
                    	}
                    }
        		}
				break;

			case 13:
	                // Cancelling a download needs the bound cache service; nothing happens without
	                // it.
	                if (playlist != null
	                		&& audioCacheService != null) {
	                    AudioItem audioItem = playlist.getItem(id);
	                    if (audioItem != null) {
	                        audioCacheService.cancelDownload(audioItem.uri);
	                    }
	                }
	                break;

	            case 19:
	                if (playlist != null) {
	                    AudioItem audioItem = playlist.getItem(id);
	                    if (audioItem != null) {
		                    // Deleting works with or without the binding: unbound, a DELETE intent
		                    // with the item uri starts AudioCacheService.
		                    if (audioCacheService == null) {
				                Intent cacheIntent
							        = new Intent("com.galravik.usanycradio.AudioCache.action.DELETE", null,
								    		getApplicationContext(), AudioCacheService.class);
		                        cacheIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI",
		                        		audioItem.uri);
				                startService(cacheIntent);
		                    } else {
		                        audioCacheService.deleteFile(audioItem.uri);
		                    }
	                    }
	                }
	                break;
					
			case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    // Downloads are offered only for downloadable items that are not live streams,
                    // with AUTOPLAY false so finishing does not start playback.
                    if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        String audioUrl = audioItem.uri;
                        if (audioCacheService == null) {
			                Intent cacheIntent
						        = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null,
							    		getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI",
                                    audioUrl);
                            cacheIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", false);
			                startService(cacheIntent);
                        } else {
                            audioCacheService.downloadFile(audioUrl);
                        }
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator. With flag
                        // 0, an equal intent under a reused code would return the existing
                        // PendingIntent with its old extras.
                        int intentId = IdGenerator.next();
                        
                        Playlist currentPlaylist = playlist;
                        
                        String title = audioItem.title;
                        
                        // Builds the play intent that the cache side fires once the download
                        // completes. It carries the track index, player type 3, playlist id,
                        // manager action prefix and title.
                        Intent playCachedIntent
                            = new Intent("com.galravik.usanycradio.audio.action.PLAY",
                                    null, this, AudioService.class);
                        playCachedIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX",
                                id);
                        playCachedIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE",
                                3);
                        
                        if (currentPlaylist != null) {
                            playCachedIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_ID",
                            				currentPlaylist.id);
                        }
                        playCachedIntent.putExtra(
                                "com.galravik.usanycradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio112090_PlaylistManager.getActionPrefix());
                        
                        if (title != null && !title.isEmpty()) {
                            playCachedIntent.putExtra("com.galravik.usanycradio.extra.TITLE",
                                    title);
                        }

                        // A separate PendingIntent wrapping the playlist load request travels
                        // inside the play intent under PLAYLIST_LOAD_INTENT.
                        Intent playlistLoadIntent
                                        = Radio112090_PlaylistManager
                                                .createLoadIntent(this, "Radio112090_playlist.json");
                        
                        PendingIntent playlistLoadRequest
                                        = PendingIntent.getService(
                                                this, IdGenerator.next(), playlistLoadIntent, 0);

                        playCachedIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_LOAD_INTENT",
                                playlistLoadRequest);
                        PendingIntent result
                                = PendingIntent.getService(
                                                this, intentId, playCachedIntent, 0);
                        
                        // When bound, the download is queued with the play PendingIntent directly;
                        // otherwise a DOWNLOAD intent carries AUTOPLAY true and the same
                        // PendingIntent.
                        if (result != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(
		                                		audioItem.uri, false,
		                                		true, result);
                            } else {
                                Intent startCacheIntent
										= new Intent(
												"com.galravik.usanycradio.AudioCache.action.DOWNLOAD",
			                                    null, getApplicationContext(),
			                                    AudioCacheService.class);
                                startCacheIntent.putExtra(
										"com.galravik.usanycradio.extra.FROM_URI",
                                        audioItem.uri);
                                startCacheIntent.putExtra(
										"com.galravik.usanycradio.extra.AUTOPLAY", true);
                                startCacheIntent.putExtra(
										"com.galravik.usanycradio.extra.AUTOPLAY_INTENT",
                                        result);

                                startService(startCacheIntent);
                            }
                            logClick = true;
                        } else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                        }
                    }
                }
				break;

	        default:
	        	return super.onContextItemSelected(item);
            }

			// logClick is set only by the play actions, group 11 and groups 14 and 15.
			if (logClick) {
    			getEventPrefix();
    			getActivityTitleForAnalytics();
			}
			return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: the controls stub must be inflated before the buttons inside it can
        // be found, and the recycler must exist before refreshList or playTrack run.
        super.onCreate(savedInstanceState);
        
        localBroadcastManager
        			= LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio112090_activity_title);

        ViewStub musicControlsView
        			= (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsView != null) {
        	musicControlsView.setLayoutResource(R.layout.radio_controls);
        	// With NO_ID the inflated root keeps the id it has in radio_controls instead of taking
        	// a new one.
        	musicControlsView.setInflatedId(View.NO_ID);
        	if (musicControlsView.inflate() == null) {
        		musicControlsView.setVisibility(View.GONE);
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

	    this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView is dereferenced without a check, so audio_main must contain the recycler
		// view.
		this.recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = StationNames.getAccentColor(this);
		}

		boolean hadTrackInfo = false;
        if (savedInstanceState != null) {
        	// These keys mirror onSaveInstanceState, including the key name "LastBad7Html" as
        	// written there.
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem
            	= (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
            	hadTrackInfo = true;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		boolean alreadyScrolled = false;
    	Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex
            	= intent.getIntExtra("AutoPlayTrack", -1);
            alreadyScrolled
            	= intent.getBooleanExtra("fromNotification", false);
        }
        // Only a fresh launch auto-starts. For example, a launch from a notification sets
        // alreadyScrolled, and a recreation after rotation has a non-null savedInstanceState, so
        // neither plays track 0.
        autoPlayOnStart = savedInstanceState == null && !alreadyScrolled;
        
        // When the manager is idle, an expandable playlist is loaded with a maximum age of 0 if a
        // track info dialog was showing or pending, otherwise 24 * 3600 * 1000 = 86,400,000 ms,
        // one day. A non-expandable one is built at once from the four resource arrays.
        if (!Radio112090_PlaylistManager.isLoadingOrExpanding(this)) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Radio112090_track_types,
        	        								R.array.Radio112090_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(showingTrackInfo || hadTrackInfo ? 0
																: 24 * 3600 * 1000);
        	} else {
        		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        		expander.path = "Radio112090/radio_playlist_484517_504518_112090";
        		Playlist.PlaylistExpander trackExpander
        				= expander.withResources(this, R.array.Radio112090_track_files,
				                         R.array.Radio112090_track_titles,
				                         R.array.Radio112090_track_descriptions,
				                         R.array.Radio112090_track_types);
        		trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        		trackExpander.shuffleMode = getShuffleMode();
        		trackExpander.repeatMode = Playlist.RepeatMode.OFF;
        		trackExpander.ownerClassName = getClass().getName();
	            playlist = trackExpander.build();
            	refreshList();
            }
        } else {
        	// While the manager is busy its work is left to finish and its broadcasts will deliver
        	// the list. Only a fresh start recomputes the expandable flag, and an expansion in
        	// progress shows the spinner.
        	if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
            								R.array.Radio112090_track_types,
        									R.array.Radio112090_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio112090_PlaylistManager.isExpanding(this)) {
            	showRefreshButton();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

    	AdManager.loadBanner(this,
    	    (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display defaultDisplay = wm.getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}

        // Uses theme colours until onToolbarSwatchReady supplies a swatch.
        applyToolbarColor(-1);
    }

	/**
	 * Managed dialogs: onCreateDialog runs once per id until removeDialog, and onPrepareDialog
	 * runs before every show. Dialog 3 is the indeterminate wait for track info and dialog 2 shows
	 * the result.
	 */
	@Override
	@SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
        switch (id) {
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(
            			new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                            	// Cancelling the wait cancels the running fetch, clears it and
                            	// removes the dialog, so the next request builds a fresh one.
                            	if (trackInfoTask != null) {
                            		trackInfoTask.cancel(true);
                            		trackInfoTask = null;
                            		pendingTrackInfoItem = null;
                            		removeDialog(3);
                            	}
                            }
                        });
            break;

		case 2:
			LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView
            	= factory.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
    					.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
    					.setPositiveButton(android.R.string.ok, (android.content.DialogInterface.OnClickListener)
							new DialogInterface.OnClickListener() {
        						@Override
        						public final void onClick(
        									DialogInterface dialog,
        									int whichButton) {
        							// OK and cancel both clear showingTrackInfo, so a recreated
        							// activity does not show the dialog again.
        							showingTrackInfo = false;
        						}
        					})
    					.setOnCancelListener(new DialogInterface.OnCancelListener() {
        						@Override
        						public final void onCancel(
        									DialogInterface dialog) {
        							showingTrackInfo = false;
        						}
        					})
    					.create();
            break;
            
        default:
		    dialog = super.onCreateDialog(id);
		    break;
		}
		return dialog;
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        
        
		// Share is forced into an always-visible action with its icon when showShareAction is set,
		// and removed otherwise.
		if (showShareAction) {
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

        
        // The refresh item is kept only when refreshNeeded; a spinner requested earlier through
        // progressPending is shown now that the item exists.
        if (refreshNeeded) {
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	if (progressPending) {
            	showRefreshButton();
        	}
        } else {
        	refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
    	AdManager.loadBanner(this,
    	    (LinearLayout)findViewById(R.id.contentAdLayout));
	}

    @Override
    public void onDestroy() {
    	// Cancels any running track info fetch and drops the service reference; unbinding already
    	// happened in onStop.
    	if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
    	pendingTrackInfoItem = null;
    	
    	audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled starts true. The shuffle cases set it false, so the parent still receives those
        // items after the mode changes.
        boolean handled = true;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
            
        case R.id.share:

            String msg = "";
        	// Share text prefers the service's now-playing text, unless it equals no_track, with
        	// the uri appended for remote items. Otherwise it uses describeItem on the playlist's
        	// current item, and the station name as the last resort.
        	if (audioService != null
        				&& audioService.hasTrack()) {
	        	String nowPlaying = audioService.getNowPlayingText();
	    		if (nowPlaying != null && nowPlaying.length() > 0
	    				&& !nowPlaying.equals(getString(R.string.no_track))) {
			    	msg = getString(R.string.listening_to,
			    							nowPlaying);
	    		}
	    		AudioItem item1 = audioService.getCurrentItem();
	    		if (item1 != null && item1.isRemote()) {
	    			if (msg.length() > 0) {
	    				msg += " ";
	    			}
	    			msg += item1.uri;
	    		}
        	} else if (playlist != null
        				&& playlist.getCurrentIndex() != -1) {
        		msg = describeItem(playlist.getCurrentItem());
        	}
        	
        	if (msg.length() == 0) {
        		msg = getString(R.string.listening_to,
								StationNames.getStationName(
										this, themeColor));
        	}
 
        	Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(sendIntent);
            break;

        case R.id.refresh:
        	// Refresh saves the scroll position and playback index before expanding the playlist
        	// again.
        	saveListState();
            expandPlaylist();
			getEventPrefix();
			getActivityTitleForAnalytics();
            break;

        case R.id.shuffle_mode_on:
        	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        	handled = false;
            break;
            
        case R.id.shuffle_mode_off:
        	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        	handled = false;
            break;

        case R.id.repeat_mode_off:
        	if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.OFF, null);
        	} else {
        		handled = false;
        	}
            break;

        case R.id.repeat_mode_all:
        	if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        	} else {
        		handled = false;
        	}
            break;

        case R.id.repeat_mode_single:
        	if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        	} else {
        		handled = false;
        	}
            break;

        case R.id.stop:
    		if (audioService != null) {
    	        Intent queueIntent
    					= new Intent(audioService.getStopAction(), null,
        								 this, audioService.getClass());
    	        startService(queueIntent);
    		}
            break;

        default:
        	handled = false;
            break;
        }
        
        // A handled item returns true without consulting the parent.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
    	super.onPause();
    	// Saving here keeps the list position even when the activity is later killed without
    	// onStop.
    	saveListState();
    	configurationChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
		// For dialog 2, each section (heading, divider line, text) shows only when its value is
		// non-empty. The title falls back to track_has_no_title.
		if (id == 2) {
	            if (showingTrackInfo) {
	            	if (trackInfoView != null) {
	            		TextView titleText
	            				= (TextView) trackInfoView.findViewById(R.id.title_text);
	            		if (titleText != null) {
	            			titleText.setText((trackInfoTitle != null
							   							&& trackInfoTitle.length() > 0)
								   							? trackInfoTitle
								   							: getString(R.string.track_has_no_title));
	            		}

	            		View artistHeading
	            				= (View) trackInfoView.findViewById(R.id.artist_heading);
	            		View artistLine
							= (View) trackInfoView.findViewById(R.id.artist_line);
	            		TextView artistText
							= (TextView) trackInfoView.findViewById(R.id.artist_text);
	            		if (trackInfoArtist != null
	            					&& trackInfoArtist.length() > 0) {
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
	            		
	
	            		View albumHeading
	            				= (View) trackInfoView.findViewById(R.id.album_heading);
	            		View albumLine
							= (View) trackInfoView.findViewById(R.id.album_line);
	            		TextView albumText
							= (TextView) trackInfoView.findViewById(R.id.album_text);
	            		if (trackInfoAlbum != null
	            					&& trackInfoAlbum.length() > 0) {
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
	            		

	            		View yearHeading
	            				= (View) trackInfoView.findViewById(R.id.year_heading);
	            		View yearLine
							= (View) trackInfoView.findViewById(R.id.year_line);
	            		TextView yearText
							= (TextView) trackInfoView.findViewById(R.id.year_text);
	            		if (trackInfoYear != null
	            					&& trackInfoYear.length() > 0) {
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
	            		
	            		
	            		View shoutcastHeading
	            				= (View) trackInfoView.findViewById(R.id.shoutcast_heading);
	            		View shoutcastLine
							= (View) trackInfoView.findViewById(R.id.shoutcast_line);
	            		TextView shoutcastText
							= (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	            		if (trackInfoShoutcast != null
	            					&& trackInfoShoutcast.length() > 0) {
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
	
	            		
	            		View descriptionHeading
	            				= (View) trackInfoView.findViewById(R.id.description_heading);
	            		View descriptionLine
							= (View) trackInfoView.findViewById(R.id.description_line);
	            		TextView descriptionText
							= (TextView) trackInfoView.findViewById(R.id.description_text);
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
    
    		            	final ScrollView scrollView
    			            					= (ScrollView) trackInfoView.findViewById(R.id.scrollview);
    		            	if (scrollView != null) {
    		            		// The scroll is posted so it runs after the dialog lays out the
    		            		// description; scrolling before layout would have no content
    		            		// height to move through.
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
			}
		} else if (id == 3) {
			// For dialog 3, showing the wait dialog is what starts the fetch. Live streams query
			// the stream address, asset items read the bundled file, and other items are fetched
			// by address. Every path ends in showTrackInfo or a posted closure.
			AudioItem audioItem = pendingTrackInfoItem;
        	if (audioItem != null) {
        		if (audioItem.type.isLiveStream()) {
        			// A live stream whose address equals lastBadHtml skips the query and shows the
        			// item with empty track info at once.
        			if (hasChangedHtml(audioItem.uri)) {
        				pendingTrackInfoItem = audioItem;
        				Radio112090Closure15 shoutcastListener
        						= new Radio112090Closure15(this, audioItem);
	        			ShoutcastInfoTask shoutcastInfoTask
	        					= new ShoutcastInfoTask(shoutcastListener);
	        			trackInfoTask = shoutcastInfoTask;
	        			shoutcastInfoTask.execute(new String[] { audioItem.uri });
        			} else {
        				showTrackInfo(audioItem, TrackInfo.empty());
        			}
        		} else {
        			pendingTrackInfoItem = audioItem;
                    Radio112090Closure16 listener
                    			  = new Radio112090Closure16(this, audioItem);
                    if (audioItem.isAsset()) {
                      AssetInfoTask task = new AssetInfoTask(listener);
                      trackInfoTask = task;
                        try {
                            String cacheFile = null;
                            String fileName = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset path: folder "music" and uri "a.mp3" give "music/a.mp3"; a
                            // null or empty folder gives "a.mp3".
                            if (folder == null
                                            || "".equals(folder)) {
                                cacheFile = fileName;
                            } else {
                                cacheFile = folder + "/" + fileName;
                            }
                            AssetFileDescriptor fd
                                = getAssets().openFd(cacheFile);
                            task.execute(new AssetFileDescriptor[] { fd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            // When the asset cannot be opened, the fetch state is cleared and a
                            // closure for this item is posted to the main thread instead.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                            	mainHandler.post(new Radio112090Closure17(this, audioItem));
                            }
                        }
                    } else {
                      RemoteInfoTask task = new RemoteInfoTask(listener);
                      trackInfoTask = task;
                      task.execute(new String[] { audioItem.uri });
                  }
        		}
        	} else {
        		// Without a pending item, for example after state loss, a closure for this
        		// activity is posted to the main thread.
        		if (mainHandler != null) {
	        		mainHandler.post(new Radio112090Closure18(this));
            	}
        	}
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link ActivityCompat#requestPermissions(
     * android.app.Activity, String[], int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request
     * interaction with the user is interrupted. In this case you will
     * receive empty permissions and results arrays which should be treated
     * as a cancellation.
     * </p>
     *
     * @param requestCode The request code passed in
     *     {@link ActivityCompat#requestPermissions(android.app.Activity,
     *     String[], int)}.
     * @param permissions The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *     which is either {@link PackageManager#PERMISSION_GRANTED}
     *     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     *
     * @see ActivityCompat#requestPermissions(
     *     android.app.Activity, String[], int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            									String[] permissions,
            									int[] grantResults) {
        // Codes 1 to 3 are the request codes sent by setSoundWithPermission and map to the three
        // ringtone types. Empty result arrays mean the request was interrupted and nothing is set.
        switch (requestCode) {
        case 1: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(
                		pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        	
        case 2: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(
                		pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        	
        case 3: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(
                		pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        	
        default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
        }
        // Pending values are cleared whatever the outcome, including codes passed to the parent.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
    	super.onRestart();
        // On returning to a stopped activity with an expandable playlist, ads refresh. An EXPANDED
        // status triggers a new expansion and a SAVED one reloads with the one-day maximum age.
        if (playlistExpandable) {
	    	AdManager.refresh();
            PlaylistStatus status
			= Radio112090_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 3600 * 1000);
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
    	// Marks that the activity is being recreated for a configuration change; onPause clears
    	// the mark.
    	configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll position is read live from the dialog's scroll view only while track info is
		// showing; otherwise the field keeps its last value but is not saved.
		if (showingTrackInfo) {
        	if (trackInfoView != null) {
        		View scrollView
        				= (View) trackInfoView.findViewById(R.id.scrollview);
        		if (scrollView != null) {
        			trackInfoScrollY = scrollView.getScrollY();
		            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
        		}
        	}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to the {@link AudioService} and registers the broadcast receivers.
     */
    @Override
    public void onStart() {
        // Binding and each receiver registration happen once per start. The null checks and the
        // flags reset in onStop keep onStart from doing any of them twice.
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
        	serviceBindRequested = true;
			// The bind intent carries the START action and PLAYER_TYPE 3.
			Intent intent = new Intent(
				"com.galravik.usanycradio.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection,
							Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
			IntentFilter statusFilter
				= new IntentFilter(
						"com.galravik.usanycradio.broadcast.STATE_CHANGED");
        	
			statusFilter.addAction(
					"com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			statusFilter.addAction(
                    "com.galravik.usanycradio.broadcast.POSITION_CHANGED");
			statusFilter.addAction(
                    "com.galravik.usanycradio.broadcast.TRACK_CHANGED");
			statusFilter.addAction("com.galravik.usanycradio.broadcast.ERROR");
	    	
			// DEFAULT is added as a category, which the broadcasts must also match.
			statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver
					= new AudioServiceReceiver();
	
	    	if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(
										audioServiceReceiver,
									    statusFilter);
	    	}
        }

        if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter
				= new IntentFilter("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET");
        	setRingtoneFilter.addAction("com.galravik.usanycradio.SetRingtoneService.ERROR");
        	setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	setRingtoneReceiver = new SetRingtoneReceiver();
        	if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
									    setRingtoneFilter);
        	}
        }
        
        if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter
				= new IntentFilter("com.galravik.usanycradio.Radio112090.PlaylistManager.broadcast.PLAYLIST_LOADED");
				playlistManagerFilter.addAction(
            					"com.galravik.usanycradio.Radio112090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	playlistManagerFilter.addAction("com.galravik.usanycradio.Radio112090.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	playlistManagerFilter.addAction("com.galravik.usanycradio.Radio112090.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	playlistManagerFilter.addAction("com.galravik.usanycradio.Radio112090.PlaylistManager.broadcast.ERROR");
        	playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	playlistManagerReceiver = new PlaylistManagerReceiver();
        	if (playlistManagerReceiver != null) {
				localBroadcastManager
						.registerReceiver(playlistManagerReceiver,
										        playlistManagerFilter);
        	}
        }

        // Refreshes the controls in case the service is already connected and playing.
        syncPlaybackUi();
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
     * Receives Radio112090_PlaylistManager broadcasts: a loaded or expanded list replaces the
     * shown one, a failed load falls back to expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
    	
    	/**
    	 * Moves the service onto newPlaylist while keeping its place. If the service holds an
    	 * unrelated list it is left alone. Otherwise the current index is carried over, matched by
    	 * item identity and then by uri when the old index no longer fits.
    	 */
    	private void adoptPlaylist(Playlist newPlaylist) {
        	if (audioService != null && newPlaylist != null) {
        		Playlist servicePlaylist = audioService.getPlaylist();

        		if (servicePlaylist != null) {
        			// At both call sites playlist already refers to newPlaylist, so this compares
        			// the service's list with the new one.
        			if (!servicePlaylist.matches(playlist)) {
        				if (!servicePlaylist.isSameAs(newPlaylist)) {
        					return;
        				}
	                	int newIndex = servicePlaylist.getCurrentIndex();
	                	// The service's index is trusted only when it is set and still points at
	                	// the service's current item; otherwise the current item is searched for
	                	// in the new list.
	                	if (newIndex == -1
                				|| !AudioItem.areSame(servicePlaylist.getItem(newIndex),
                								audioService.getCurrentItem())) {
	                		AudioItem currentServiceItem
                						= audioService.getCurrentItem();
	                		if (currentServiceItem != null) {
	                			newIndex = newPlaylist.indexOf(currentServiceItem);
	                			if (newIndex == -1) {
	                				newIndex = newPlaylist.indexOfUri(
			                    			currentServiceItem.uri);
	                			}
	                		} else {
	                			newIndex = -1;
	                		}
	                	}
	                	if (newPlaylist.isValidIndex(newIndex)) {
		                	newPlaylist.setCurrentIndex(newIndex);
		                }
        			}
                	// Copying the service state keeps the new list's playback state consistent
                	// with what the service is actually doing.
                	newPlaylist.playbackState = audioService.getState();
        		}
            	
            	audioService.setPlaylist(newPlaylist);
            	audioService.playerType = 3;
        	}
    	}

		@Override
		public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if ("com.galravik.usanycradio.Radio112090.PlaylistManager.broadcast.PLAYLIST_LOADED"
    					.equals(action)) {
    			// Computed before playlist is replaced: true when the service has no playlist or
    			// is on the old one.
    			boolean playingPlaylist
    				= audioService != null
    						&& (audioService.getPlaylist() == null
    									|| audioService.getPlaylist()
    													.isSameAs(playlist));
    			Playlist.RepeatMode newRepeatMode
                		= Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode
                		= getShuffleMode();
    			Playlist newPlaylist
    						= Radio112090_PlaylistManager.getCurrentPlaylist();
    			if (newPlaylist != null) {
    				playlist = newPlaylist;
    				playlist.repeatMode = newRepeatMode;
    				playlist.shuffleMode = newShuffleMode;

    				adoptPlaylist(playlist);
    				refreshList();
    				// A loaded list is saved again and its service is resynced, and a paused
    				// service restarts the blink.
    				savePlaylist();

    				if (playingPlaylist) {
			            audioService.setPlaylist(playlist);
    					audioService.playerType = 3;
    				}
    				
                    syncPlaybackUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                    	if (blinker != null) {
                    		blinker.start();
                    	}
                    }
    			}
    		} else if ("com.galravik.usanycradio.Radio112090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        			// A failed load falls back to expanding from the resource arrays.
        			expandPlaylist();
    		} else if ("com.galravik.usanycradio.Radio112090.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
    			boolean playingPlaylist
					= audioService != null
							&& (audioService.getPlaylist() == null
									|| audioService.getPlaylist()
													.isSameAs(playlist));
    			Playlist.RepeatMode newRepeatMode
                		= Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode
                		= getShuffleMode();
    			Playlist newPlaylist
    						= Radio112090_PlaylistManager.getCurrentPlaylist();
    			if (newPlaylist != null) {
    				playlist = newPlaylist;
   					// Repeat is reset to OFF and shuffle taken from getShuffleMode, as with a
   					// loaded list. No save follows here, because the expansion request asked the
   					// manager to save after expanding.
   					playlist.repeatMode = newRepeatMode;
   					playlist.shuffleMode = newShuffleMode;
   					adoptPlaylist(playlist);
   					
   					refreshList();

 					if (playingPlaylist) {
			            audioService.setPlaylist(playlist);
    					audioService.playerType = 3;
	    	    	}
                }
    			hideRefreshButton();
    		} else if ("com.galravik.usanycradio.Radio112090.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    		} else if ("com.galravik.usanycradio.Radio112090.PlaylistManager.broadcast.ERROR".equals(action)) {
    			String status = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS");
    			if (status != null) {
    				// Enum.valueOf throws IllegalArgumentException for a status name
    				// PlaylistStatus does not define.
    				PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
    				switch (statusCode) {
    				case ERROR_EXPANDING:
    					hideRefreshButton();
    					break;
    					
    				default:
    	                break;
    				}
    			}
    		}
    	}
    }

    /**
     * Updates the controls from AudioService broadcasts, and ignores all of them unless the
     * service is on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.galravik.usanycradio.broadcast.STATE_CHANGED".equals(action)) {
				String audioServiceState
						= intent.getStringExtra(
								"com.galravik.usanycradio.extra.STATE");
				intent.getIntExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 0);
				
				// Enum.valueOf throws if the STATE extra is missing or not a known state name.
				switch (AudioService.PlaybackState.valueOf(audioServiceState)) {
					case Stopped:
						// Stopped resets the seek bar and time, shows play, stops blinking with
						// the time visible, and blanks the title unless it already reads no_track.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						
						if (seekBar != null) {
			    			seekBar.setProgress(0);
						}									
						setTimeText("0:00");
        				
        				updatePlayPauseButtons(false);
						
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (statusText != null
								&& !statusText.equals(
									getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
						
					// Preparing shows the now-playing text and the pause button and zeroes the
					// position.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						
						updatePlayPauseButtons(true);
        				
        				if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
        				}
						
						if (seekBar != null) {
			    			seekBar.setProgress(0);
						}									
						setTimeText("0:00");
						break;
						
					case Playing:
						// Playing resyncs, which also restarts the once-a-second progress updates.
						syncPlaybackUi();
						
						updatePlayPauseButtons(true);
        				
        				if (blinker != null && timeCurrentView != null) {
        					blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						
						if (blinker != null) {
							blinker.start();
						}
						break;				
						
					default:
						break;
						
				}

                // The list is redrawn after every state change so the rows can show the new state.
                RecyclerView.Adapter adapter
            			= recyclerView.getAdapter();
            	if (adapter != null) {
                	adapter.notifyDataSetChanged();
            	}
			} else if ("com.galravik.usanycradio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition
							= intent.getIntExtra(
									"com.galravik.usanycradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);						
					setTimeText(
							TimeFormatter.format(seekPosition));
				} else {
					int seekPosition
							= intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
					setTimeText(
							TimeFormatter.format(seekPosition));
				}
			} else if ("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
						String nowPlayingText
							= intent.getStringExtra(
									"com.galravik.usanycradio.extra.NOW_PLAYING_TEXT");
						// An empty or missing text shows no_track. A real text is replaced by an
						// empty string while the service is stopped and the title is not no_track.
						String trackTitle = (nowPlayingText != null
													&& nowPlayingText
															.length() != 0)
												? nowPlayingText
												: getString(R.string.no_track);
        				if (nowPlayingText != null
        							&& nowPlayingText.length() != 0
        							&& audioService != null
        							&& audioService.getState() == AudioService.PlaybackState.Stopped
									&& statusText != null
									&& !statusText.equals(
										getString(R.string.no_track))) {
        					trackTitle = "";
        				}
						
						setTrackTitle(trackTitle);
			} else if ("com.galravik.usanycradio.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.galravik.usanycradio.broadcast.ERROR".equals(action)) {

				// Errors replace the title with the service's message when one is given.
				String errorMessage
							= intent.getStringExtra(
									"com.galravik.usanycradio.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
    	}
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    	}
    }

    private boolean isPlayingPlaylist() {	
    	// True only when the service is connected, a playlist exists and the service's playlist is
    	// the same as this one.
    	return audioService != null
    					&& playlist != null
    						&& playlist.isSameAs(
	    								audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
    	// Before API 23 the write-settings right is granted at install, so no check is needed.
    	return (Build.VERSION.SDK_INT < 23) ? true
    										: Settings.System.canWrite(this);
    }

    private boolean hasTelephony() {
    	TelephonyManager telephonyManager
					= (TelephonyManager)
							getSystemService(
									TELEPHONY_SERVICE);
    	// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
    	// none.
    	return telephonyManager == null
						|| telephonyManager.getPhoneType()
								!= TelephonyManager.PHONE_TYPE_NONE;
    }
    
    private static boolean isExternalStorageMounted() {
    	return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable
        		&& !Radio112090_PlaylistManager.isSavingOrExpanding(this)) {
        	savePlaylist();
        }

    	if (cacheSyncTask != null) {
    		cacheSyncTask.cancel(true);
    		cacheSyncTask = null;
    	}
        
	    // Unbind from the service since the activity has stopped.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		
		// Receivers are set to null after unregistering, so onStart registers new ones.
		if (audioServiceReceiver != null) {
			localBroadcastManager
						 .unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			localBroadcastManager
						 .unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			localBroadcastManager
						 .unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Removes pending progress updates posted on the time view so the chain stops.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}

        // Dropped so later lookups find the views again; it also makes the next syncPlaybackUi
        // refresh the title.
        trackTitleView = null;
        seekBar = null;

    	hideRefreshButton();
    }
    
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
    	// A primary colour of -1 leaves the controls background unchanged. The secondary colour
    	// goes to applyToolbarColor, where -1 means the theme colour is used.
    	if (primaryColor != -1) {
			toolbarColor = primaryColor;
        
	        LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
	    	if (controlsView != null) {
	    		controlsView.setBackgroundColor(toolbarColor);
	    	}
    	}

		applyToolbarColor(secondaryColor);
    }

    /**
     * Loads the playlist in a background thread.
     * 
     * @param maxAgeMillis
     *            cached playlist retention period in milliseconds.
     */
    private void loadPlaylist(long maxAgeMillis) { 
        // Asks the manager to load "Radio112090_playlist.json" if it is not older than
        // maxAgeMillis; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent playlistIntent
                = new Intent("com.galravik.usanycradio.Radio112090.PlaylistManager.action.LOAD", null,
                        this, Radio112090_PlaylistManager.class);
        playlistIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME",
                            "Radio112090_playlist.json");
		playlistIntent.putExtra(
        		"com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(playlistIntent);
    }

    private void savePlaylist() { 
        Intent playlistIntent
                = new Intent("com.galravik.usanycradio.Radio112090.PlaylistManager.action.SAVE", null,
                        this, Radio112090_PlaylistManager.class);
        playlistIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME",
                            "Radio112090_playlist.json");
        // The save intent carries only the file name, so the playlist is handed to the manager
        // through setCurrentPlaylist before the service starts.
        Radio112090_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    private void expandPlaylist() {
        Intent expansionIntent
                = new Intent("com.galravik.usanycradio.Radio112090.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Radio112090_PlaylistManager.class);
        // Publishes a playlist built without track resources as the manager's current list. The
        // intent then supplies the four resource array ids, the file name and a
        // save-after-expanding flag.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        
		expander.path = "Radio112090/radio_playlist_484517_504518_112090";

        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;

        expander.ownerClassName
                        = getClass().getName();
        Radio112090_PlaylistManager.setCurrentPlaylist(
                expander.build());

        expansionIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID",
                					R.array.Radio112090_track_files);
        
        expansionIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID",
                					R.array.Radio112090_track_titles);
        
        expansionIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                					R.array.Radio112090_track_descriptions);
        
        expansionIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                					R.array.Radio112090_track_types);
        
        expansionIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME",
                "Radio112090_playlist.json");
        expansionIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        

        startService(expansionIntent);

        // The spinner stays until the EXPANDED broadcast or an ERROR_EXPANDING status hides it.
        showRefreshButton();
    }

    /**
     * Shows the current playlist in the list and starts any pending
     * automatic playback.
     */
    private void refreshList() {
    	
        // Returns quietly before onCreate has set up the list.
        if (recyclerView == null) {
            return;
        }

       if (recyclerView.getAdapter() == null) {
			// The first call creates the adapter with this activity as context, click listener and
			// menu listener; later calls only swap the playlist.
			recyclerView.setAdapter(new PlaylistAdapter(this,
														this, this,
                                        				playlist,
														R.layout.audio_list_row_radio112090));
       } else {
    	   PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
 			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
       }
       
	 restoreListScroll();
       
       // Pending auto-play is consumed here only when both the playlist and the service exist;
       // otherwise onServiceConnected handles it.
       if (playlist != null && audioService != null) {
    	   if (autoPlayTrackIndex >= 0) {
    		   boolean isSelected = playlist.isSameAs(audioService.getPlaylist());
	           // The chosen track starts only if the service is stopped or paused on another
	           // playlist; the index is cleared either way.
	           if (audioService.isStopped()
	        		   || (audioService.isPaused()
	        				&& !isSelected)) {
	        	   playTrack(autoPlayTrackIndex);
	           }
	           autoPlayTrackIndex = -1;
    	   } else if (autoPlayOnStart) {

    		   boolean isSelected = playlist.isSameAs(audioService.getPlaylist());
	           if (audioService.isStopped()
	        		   || (audioService.isPaused()
	        				&& !isSelected)) {
	        	   playTrack(0);
	           }
    	   } else {
    		   // With nothing pending, this returns before resetting autoPlayOnStart.
    		   return;
    	   }
    	   autoPlayOnStart = false;
       }
    }

    private SharedPreferences getPrefs() {
    	// A named preferences file, so other screens opening the same name share these modes.
    	return getSharedPreferences("com.galravik.usanycradio.AudioActivity",
											Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and the playlist, stores its enum name under
     * REPEAT_MODE with a synchronous commit, and toasts a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
    							String userMessage) {
    	if (audioService != null) {
    		audioService.setRepeatMode(repeatMode);
    	}
		if (playlist != null) {
	    	playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();
	    	if (prefsEditor != null) {
	    		prefsEditor.putString("REPEAT_MODE", repeatMode.name());
	    		prefsEditor.commit();
	    	}
		}

		if (userMessage != null && userMessage.length() > 0) {
			showToast(userMessage);
		}
    }

    /**
     * Sets shuffle on both this playlist and the service's playlist, which can be a different
     * object, then stores the enum name under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
    							String userMessage) {
		if (playlist != null) {
	    	playlist.shuffleMode = shuffleMode;
		}

    	Playlist currentPlaylist = (audioService != null)
    								? audioService.getPlaylist()
    								: null;
    	if (currentPlaylist != null) {
    		currentPlaylist.shuffleMode = shuffleMode;
    	}

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor prefsEditor
							= preferences.edit();
	    	if (prefsEditor != null) {
	    		prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
	    		prefsEditor.commit();
	    	}
		}

		if (userMessage != null && userMessage.length() > 0) {
			showToast(userMessage);
		}
    }

    private Playlist.ShuffleMode getShuffleMode() {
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

    private void restoreListScroll() {
        // getPreferences is private to this activity, so the stored position belongs to this
        // screen alone. A missing value scrolls to position 0.
        SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
        if (preferences != null) {
        	int scrollIndex
        			= preferences.getInt("listIndex", 0);
            
            if (layoutManager != null) {
        	    layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }
    
    private void saveListState() {
        if (layoutManager != null) {
	        int firstVisible
	            = layoutManager.findFirstCompletelyVisibleItemPosition();
	        
	        if (firstVisible == -1) {
	            firstVisible = 0;
	        }
	        
        SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisible);
                
                if (playlist != null) {
		            // Stores the playback state name and the current index next to the scroll
		            // position.
		            editor.putString("playerState",
			                    playlist.playbackState.name());
		            
		            editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

		        editor.commit();
            }
        }
        }
    }

    private void showRefreshButton() {
    	// Expanding the refresh item's action view shows the spinner. Without the menu item,
    	// progressPending is set so onCreateOptionsMenu shows it later.
    	if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    		progressPending = false;
    	} else {
    		progressPending = true;
    	}
    }
    
    private void hideRefreshButton() {
    	if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
    	progressPending = false;
    }
    
    /**
     * Pulls the current state from the service, and acts only when the service is on this
     * playlist. The title is only set when the title view reference was dropped, and the time
     * shows 0:00 when there is no track or no position.
     */
    private void syncPlaybackUi() {
		if (audioService != null
				&& isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				int seekPosition = audioService.getPosition();
				setTimeText((seekPosition != -1)
									? TimeFormatter.format(seekPosition)
			    					: "0:00");
							
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
	    	    		// Removing before posting keeps a single update chain running even when
	    	    		// this method runs several times.
	    	    		timeCurrentView.removeCallbacks(progressUpdater);
	    	    		timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
	        } else {
				setTimeText("0:00");
	        }
			updatePlayPauseButtons(audioService.isPlaying());
        }
    }
}
