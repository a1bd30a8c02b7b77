/*
 * Android service that owns the in-memory map of downloaded audio files for the currently selected
 * cache file. It keeps that map in step with separate worker services that download files, save
 * the map, load it and record downloads into another cache file, and it learns their results
 * through local broadcasts handled by four inner receivers. A static registry, keyed by cache file
 * name, lets other components find the maps registered here; savingFileName and loadingFileName
 * hold one save and one load in flight per name. pendingDownloads and activeDownloads follow
 * running downloads so the service stays in the foreground until the last one ends, and the gap
 * between lastModifiedTime and lastSavedTime decides whether a save is needed. Clients either bind
 * for direct calls or send actions handled in onStartCommand.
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Service that keeps the audio cache and downloads files into it
public class AudioCacheService extends Service implements CacheSession {

    /**
     * Size argument handed to each AudioCacheMap this service constructs, both at field
     * initialisation and when switching to a name with no registered map.
     */
    private static final int DefaultCacheSize = 1024;

    /**
     * Shared registry from cache file name to map, null until the first registration with a
     * non-empty name; it is a ConcurrentHashMap so lookups from other components need no extra
     * locking.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps = null;

    /**
     * Optional extra observer of status changes; it is called after the local broadcast, only when
     * it is non-null.
     */
    private CacheSession.Listener externalListener;
    
    /**
     * Installed as the statusListener of whichever map is current, so every status change stamps
     * lastModifiedTime (making hasUnsavedChanges true) before the STATUS_CHANGE broadcast goes
     * out.
     */
    private CacheSession.Listener broadcastListener = new CacheSession.Listener() {
        
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheState state) {
            updateLastModified();
            broadcastStatusChange(uri, state);
            if (externalListener != null) {
                externalListener.onStatusChanged(uri, state);
            }
        }
        
    };
    
    /**
     * Installed as the deleteListener of current and merged maps; a successful delete becomes a
     * DELETED broadcast, a failed one an ERROR broadcast with the formatted unable_to_delete_file
     * message.
     */
    private AudioCacheMap.Listener cacheEventListener = new AudioCacheMap.Listener() {

        @Override
        public void onFileDeleted(String fileName, String fullPath, boolean success) {
            if (success) {
                broadcastDeleted(fileName, fullPath);
            } else {
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, fullPath));
            }
        }
    };
    
    /**
     * Starting map used before any cache is selected; selectCache merges its entries into the
     * first selected cache, so items set before selection are kept.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(DefaultCacheSize, cacheEventListener);
    
    /**
     * Empty until switchCache runs; while empty, saves that default to the current name do nothing
     * because saveCache rejects empty names.
     */
    private String currentCacheName = "";
    /**
     * Name of a load to start once the running save finishes; the saver receiver consumes it on
     * SAVED, CANCELLED or ERROR, and loadCacheFile clears it when that name is loaded directly.
     */
    private String pendingLoadName = "";
    /**
     * Name of the save in flight; saveCache skips a second request for the same name, and saver
     * broadcasts for any other name are ignored. Reset to empty when the matching outcome arrives.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, used the same way as savingFileName for AudioCacheLoader
     * requests and its CANCELLED, FILE_NOT_FOUND and ERROR broadcasts.
     */
    private String loadingFileName;
    
    /**
     * Time of the last status change or merge; compared with lastSavedTime. Example: modified at
     * 5000 and saved at 4000 means unsaved; a SAVED broadcast at 6000 makes it saved again.
     */
    private long lastModifiedTime;
    /**
     * Stamped only when a SAVED broadcast for the name in savingFileName arrives, not when the
     * save is requested.
     */
    private long lastSavedTime;
    
    /**
     * URIs queued here or reported as downloading; set back to null once it empties, so every
     * reader must allow for null.
     */
    private Set<String> pendingDownloads;
    
    /**
     * The four receivers are created and registered in onCreate and unregistered and nulled in
     * onDestroy; the null checks keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    
    /**
     * Fetched in onCreate; used for the notification channel and for progress updates to the
     * foreground notification.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised once per started download by showForegroundNotification and lowered by
     * onDownloadFinished; the foreground state ends when it reaches zero.
     */
    private int activeDownloads;
    
    /**
     * Set in onCreate; every broadcast helper depends on it, so none may run before onCreate.
     */
    private LocalBroadcastManager localBroadcastManager;

    
    // Static

    static int getDefaultCacheSize() {
        return DefaultCacheSize;
    }
    
    /**
     * A null map removes the entry for the name; a null or empty name is ignored. Example:
     * registerCacheMap("a", map) stores it, registerCacheMap("a", null) drops it again.
     */
    public static void registerCacheMap(String cacheFileName, AudioCacheMap cacheMap) {
        if (cacheFileName != null && cacheFileName.length() > 0) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (audioCacheMaps != null) {
                if (cacheMap != null) {
                    audioCacheMaps.put(cacheFileName, cacheMap);
                } else {
                    audioCacheMaps.remove(cacheFileName);
                }
            }
        }
    }
    
    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under that name.
     */
    public static AudioCacheMap getCacheMap(String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0) {
            return audioCacheMaps != null ? audioCacheMaps.get(cacheFileName) : null;
        }
        return null;
    }
    
    /**
     * Writes the boolean "notfound_" plus the name into the private preferences file
     * "AudioCacheService"; mergeAndDelete reads the same key to skip future loads. apply() writes
     * to disk asynchronously.
     */
    private static void markNotFound(Context context, String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor prefsEditor = preferences.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("notfound_" + cacheFileName, true);
                    prefsEditor.apply();
                }
            }
        }
    }
    
    /**
     * Finishes a merge-and-delete once its file has loaded: the map registered under that name
     * takes this service's listeners, absorbs the entries of the current map, becomes the current
     * map and is re-registered under the current name. The source file is then deleted in the
     * background, marked not found and dropped from the registry. Returns false when the name is
     * empty, equals the current name or has no registered map.
     */
    private static boolean completeMerge(AudioCacheService service, String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0 && !cacheFileName.equals(service.currentCacheName)) {
            AudioCacheMap mergeCacheMap = getCacheMap(cacheFileName);
            if (mergeCacheMap != null) {
                if (mergeCacheMap != null) {
                    mergeCacheMap.deleteListener = service.cacheEventListener;
                    mergeCacheMap.statusListener = service.broadcastListener;
                    if (mergeCacheMap != service.cacheMap && service.cacheMap != null) {
                        // The merge runs into the loaded map, so the combined result ends up in
                        // the object that replaces service.cacheMap on the next line.
                        mergeCacheMap.mergeFrom(service.cacheMap);
                    }
                    service.cacheMap = mergeCacheMap;
                    registerCacheMap(service.currentCacheName, service.cacheMap);
                }

                // delete file
                File file = service.getFileStreamPath(cacheFileName);
                // getFileStreamPath resolves the bare name inside the app's private files
                // directory; the deletion result is discarded by the empty callback.
                String filePath = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                        
                        @Override
                        public void onResult(boolean success) {
                        }
                        
                    });
                    deleteTask.execute(filePath);
                }
                // Recorded whether or not the file was present, so a later mergeAndDelete for this
                // name does not ask the loader again.
                markNotFound(service, cacheFileName);                

                // remove stale reference
                if (cacheFileName != null && cacheFileName.length() > 0) {
                    // Removing the old name stops getCacheMap from returning the merged map under
                    // it; the map stays registered under the current name.
                    if (audioCacheMaps != null) {
                        audioCacheMaps.remove(cacheFileName);
                    }
                }
                return true;
            }
        }
        return false;
    }    
    
    // Public methods

    public final void selectCache(String cacheFileName) {
        // Three cases. The same name as the current one does nothing. When a named cache is
        // already current, its map is registered and saved before switching, without merging.
        // Otherwise this is the first selection, and switchCache merges the starting map in.
        // Example: current "" then selectCache("a") calls switchCache("a", true); current "a" then
        // selectCache("b") saves "a" and calls switchCache("b", false).
        if (cacheFileName.length() > 0) {
            if (cacheMap != null) {
                if (cacheFileName.equals(currentCacheName)) {
                    return;
                } else if (currentCacheName != null && currentCacheName.length() > 0) {
                    registerCacheMap(currentCacheName, cacheMap);
                    saveCacheByName(currentCacheName);
                    switchCache(cacheFileName, false);
                    return;
                }
            }
            switchCache(cacheFileName, true);
        }
    }

    /**
     * Only starts AudioCacheLoader with the MERGE_AND_DELETE flag; the merge itself happens when
     * AudioCacheLoaderReceiver gets LOADED and calls completeMerge. Names earlier marked not
     * found, and the current cache name, are skipped.
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() > 0) {
            boolean markedNotFound = false;
            if (fileName.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    markedNotFound = preferences.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!markedNotFound && !fileName.equals(currentCacheName)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.galravik.usanycradio.extra.FILENAME", fileName);
                intent.putExtra("com.galravik.usanycradio.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }
    
    /**
     * Returns true whenever caching is enabled and the URI is in the map, even if no path is
     * stored or the delete is still running; the real outcome arrives later as a DELETED or ERROR
     * broadcast. Returns false for a missing map, an empty URI, disabled caching or an unknown
     * URI.
     */
    public final boolean deleteFile(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (CacheSettings.isEnabled()) {
                if (cacheMap.contains(fromUri)) {
                    final String path = cacheMap.getFilePath(fromUri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {

                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        // On success the flag is cleared and the item returns to
                                        // READY, so the entry stays in the map without a file.
                                        cacheMap.setFlag(fromUri, false);
                                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }

                            });
                            deleteTask.execute(path);
                        } else {
                            // A file already missing from disk only resets the entry; no DELETED
                            // broadcast is sent in this case.
                            cacheMap.setFlag(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean downloadFile(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }
    
    /**
     * Returns true when the URI is already pending, already on disk (without overwrite), or newly
     * queued; returns false only when there is no map or URI, or caching is disabled. A queued
     * download starts FileDownloader and counts towards the foreground state until a downloader or
     * updater outcome calls onDownloadFinished.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A second request for a pending URI does not start another downloader or raise
        // activeDownloads.
        if (isPendingDownload(fromUri)) {
            return true; // already queued
        }
        NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
        // The shared builder keeps text from earlier progress updates, so it is cleared before
        // building the notification used to enter the foreground.
        Notification notification = notificationBuilder.setContentText("").build();
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Without overwrite, an entry whose file still exists is only set to READY and
            // reported with ALREADY_IN_CACHE; an entry whose file is gone falls through and is
            // downloaded again.
            if (!overwrite && cacheMap.contains(fromUri)) {
                String toPath = cacheMap.getFilePath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    notifyAlreadyInCache(fromUri, toPath);
                    return true; // file already exists
                }
            }
            if (CacheSettings.isEnabled()) {
                // Each call raises activeDownloads, so each queued download must later be matched
                // by exactly one onDownloadFinished.
                showForegroundNotification(notification);
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                String path = cacheMap.createFilePath(fromUri);
                // The path is stored before the intent is built, which is why TO_PATH can be read
                // back from the map.
                cacheMap.putPath(fromUri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.galravik.usanycradio.extra.FROM_URI", fromUri);
                intent.putExtra("com.galravik.usanycradio.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                intent.putExtra("com.galravik.usanycradio.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", autoplay);
                // The cache name travels with the download so the receiver can tell whether the
                // result belongs to the map that is current when it finishes.
                intent.putExtra("com.galravik.usanycradio.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                intent.putExtra("com.galravik.usanycradio.extra.TIMESTAMP", System.currentTimeMillis());
                if( autoplayIntent != null) {
                    intent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.galravik.usanycradio.extra.OVERWRITE", overwrite);
                ArrayList<String> errorMimeTypes = new ArrayList<String>();
                errorMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.galravik.usanycradio.extra.UNACCEPTABLE_MIME_TYPES", errorMimeTypes);
                startService(intent);
                // Added after startService, so for the rest of this call a repeat request is
                // caught by isPendingDownload.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }
    
    /**
     * Each accessor below falls back to an empty value (empty string, CacheItem.empty(), false)
     * when there is no map, as after onDestroy.
     */
    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }
    
    public final CacheItem getCacheItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }
    
    /**
     * Only QUEUED or DOWNLOADING items are cancelled; the downloader's CANCELLED broadcast then
     * sets the status and releases the foreground count.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cacheMap.getStatus(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.galravik.usanycradio.FileDownloader.action.CANCEL", null, getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("com.galravik.usanycradio.extra.FROM_URI", fromUri);
                intent.putExtra("com.galravik.usanycradio.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.galravik.usanycradio.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                this.startService(intent);
            }
        }
    }
    
    /**
     * isCached asks the map for availability, while isInCache only asks whether the URI has an
     * entry.
     */
    public final boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isAvailable(fromUri);
        }
        return false;
    }
    
    public final boolean isInCache(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.contains(fromUri);
        }
        return false;
    }
    
    public final String getCachePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fromUri);
        }
        return "";
    }
    
    public final String getCacheFileName(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFileName(fromUri);
        }
        return "";
    }
    
    public final void setItemNumber(String fromUri, int number) {
        if (cacheMap != null) {
            cacheMap.setNumber(fromUri, number);
        }
    }
    
    public final void setItemFlag(String fromUri, boolean value) {
        if (cacheMap != null) {
            cacheMap.setFlag(fromUri, value);
        }
    }
    
    public final void setItemStatus(String fromUri, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, state);
        }
    }
    
    public final void setItemNumberAndStatus(String fromUri, int number, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setNumberAndStatus(fromUri, number, state);
        }
    }
    
    /**
     * Bound clients get a ServiceBinder around this instance and call the public methods directly
     * on it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        ServiceBinder<AudioCacheService> binder = new ServiceBinder<AudioCacheService>(this);
        return binder;
    }
    
    /**
     * Returning true asks Android to call onRebind for clients that bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }


    /**
     * Builds the notification channel, makes sure a usable map with the status listener exists,
     * and registers the four receivers with the local broadcast manager for the worker actions
     * each handles.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; this one is low importance, hidden on the
        // lock screen, with no badge, lights or vibration. Its id matches the one used by
        // getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= 26) {
            // Create the NotificationChannel
            NotificationChannel mChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        
        // A null map or the shared EMPTY_MAP placeholder is replaced with a new map of default
        // size before the listener is attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheEventListener);
        }
        cacheMap.statusListener = broadcastListener;
        
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.galravik.usanycradio.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.galravik.usanycradio.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.galravik.usanycradio.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.galravik.usanycradio.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.galravik.usanycradio.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.galravik.usanycradio.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.galravik.usanycradio.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.galravik.usanycradio.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFileName = "";
            }
        }
        
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.galravik.usanycradio.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.galravik.usanycradio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.galravik.usanycradio.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.galravik.usanycradio.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }
        
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.galravik.usanycradio.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.galravik.usanycradio.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.galravik.usanycradio.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing, though starting the service
     * still runs onCreate first. Returns START_NOT_STICKY, so Android does not restart the service
     * by itself after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.galravik.usanycradio.AudioCache.action.START")) {
            // nothing
        } else if (action.equals("com.galravik.usanycradio.AudioCache.action.SAVE_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.galravik.usanycradio.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current cache name when one is set.
            if ((cacheFileName == null || cacheFileName.length() == 0) &&
                    currentCacheName != null && currentCacheName.length() > 0) { // default
                cacheFileName = currentCacheName;
            }
            // With ONLY_IF_CHANGED the save runs only when a change is newer than the last
            // completed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.galravik.usanycradio.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCacheByName(cacheFileName);
            }
        } else if (action.equals("com.galravik.usanycradio.AudioCache.action.LOAD_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.galravik.usanycradio.extra.FILENAME");
            if ((cacheFileName == null || cacheFileName.length() == 0) &&
                    currentCacheName != null && currentCacheName.length() > 0) { // default
                cacheFileName = currentCacheName;
            }
            loadCacheFile(cacheFileName);
        } else if (action.equals("com.galravik.usanycradio.AudioCache.action.SET_ITEM")) {
            // nothing
        } else if (action.equals("com.galravik.usanycradio.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.galravik.usanycradio.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.galravik.usanycradio.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.galravik.usanycradio.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.galravik.usanycradio.extra.AUTOPLAY_INTENT");
            enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.galravik.usanycradio.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.galravik.usanycradio.extra.FROM_URI");
            deleteFile(fromUri);
        }
        
        return Service.START_NOT_STICKY;
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first so no late worker broadcast reaches this instance. Any
     * unsaved change is then handed to the saver, and the map's listeners are cleared because the
     * map may remain in the static registry after this service is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // saveCache registers the map statically under its name, so it stays reachable through
        // getCacheMap after the field below is nulled.
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent); 
    }

    // Local functions
    
    private void showForegroundNotification(Notification notification) {
        // Every start reuses the same notification id, so several downloads share one foreground
        // notification while the counter tracks how many are running.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }
    
    private void updateLastModified() {
        lastModifiedTime = System.currentTimeMillis();
    }
    
    /**
     * Sends STATUS_CHANGE with the state's enum name in STATUS and the key in FILE.
     */
    final void broadcastStatusChange(String fileName, CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.galravik.usanycradio.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galravik.usanycradio.extra.STATUS", state.name());
        intent.putExtra("com.galravik.usanycradio.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * DOWNLOADED, DELETED and ALREADY_IN_CACHE broadcasts all carry FROM_URI and TO_PATH.
     */
    final void broadcastDownloaded(String uri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.galravik.usanycradio.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galravik.usanycradio.extra.FROM_URI", uri);
        intent.putExtra("com.galravik.usanycradio.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    final void broadcastDeleted(String uri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.galravik.usanycradio.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galravik.usanycradio.extra.FROM_URI", uri);
        intent.putExtra("com.galravik.usanycradio.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Generic ERROR broadcast with an empty FILE and no ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        Intent alertIntent = new Intent();
        alertIntent.setAction("com.galravik.usanycradio.AudioCache.broadcast.ERROR");
        alertIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alertIntent.putExtra("com.galravik.usanycradio.extra.FILE", "");
        localBroadcastManager.sendBroadcast(alertIntent);
    }
    
    /**
     * ERROR broadcast carrying both the affected name in FILE and a readable message.
     */
    final void broadcastErrorMessage(String fileName, String message) {
        Intent alertIntent = new Intent();
        alertIntent.setAction("com.galravik.usanycradio.AudioCache.broadcast.ERROR");
        alertIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alertIntent.putExtra("com.galravik.usanycradio.extra.ERROR_MESSAGE", message);
        alertIntent.putExtra("com.galravik.usanycradio.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(alertIntent);
    }
    
    final void broadcastLoaded(String fileName) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.galravik.usanycradio.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.galravik.usanycradio.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(loadedIntent);
    }
    
    final void broadcastCancelled(String fileName) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.galravik.usanycradio.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.galravik.usanycradio.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }
    
    /**
     * Hands a download finished for another cache file to AudioCacheUpdater, which is told the
     * cache file, key and path. Nothing happens unless all three are non-empty. The downloader
     * broadcast's extras are copied first, so AUTOPLAY and AUTOPLAY_INTENT travel with the
     * request; the three explicit extras are written afterwards and win on overlap.
     */
    private void startUpdater(String cacheFileName, String fromUri, String toPath, Intent sourceIntent) {
        if (cacheFileName != null && !cacheFileName.isEmpty() &&
                fromUri != null && !fromUri.isEmpty() &&
                toPath != null && !toPath.isEmpty()) {
            Intent updateIntent = new Intent("com.galravik.usanycradio.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(),
                    AudioCacheUpdater.class);
            if (sourceIntent != null) {
                updateIntent.putExtras(sourceIntent.getExtras());
            }
            updateIntent.putExtra("com.galravik.usanycradio.extra.AUDIO_CACHE_FILENAME", cacheFileName);
            updateIntent.putExtra("com.galravik.usanycradio.extra.KEY", fromUri);
            updateIntent.putExtra("com.galravik.usanycradio.extra.PATH", toPath);
            // startForegroundService is used because the updater runs as a separate service
            // started from here.
            ContextCompat.startForegroundService(this, updateIntent);
        }
    }
    
    /**
     * Ends one counted download. Example: two downloads give 2; the first to finish leaves 1 and
     * the notification stays; the second brings it to 0, saves if anything changed and removes the
     * foreground notification.
     */
    private void onDownloadFinished() {
        --activeDownloads;
        // Clamped at zero, so extra calls cannot push the count negative and delay a later stop.
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            AudioCacheService.this.saveIfChanged();
            AudioCacheService.this.stopForeground(true);
        }
    }
    
    /**
     * Null-safe membership test on pendingDownloads.
     */
    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri); 
    }
    
    private void notifyAlreadyInCache(String uri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.galravik.usanycradio.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galravik.usanycradio.extra.FROM_URI", uri);
        intent.putExtra("com.galravik.usanycradio.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Starts AudioCacheLoader unless the same name is already loading; the result arrives through
     * AudioCacheLoaderReceiver, which clears loadingFileName.
     */
    final void loadCacheFile(String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0 && !cacheFileName.equals(loadingFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.galravik.usanycradio.extra.FILENAME", cacheFileName);
            loadingFileName = cacheFileName;
            startService(intent);
            // A direct load of the deferred name makes the later load from the saver receiver
            // unnecessary.
            if (cacheFileName.equals(pendingLoadName)) {
                pendingLoadName = "";
            }
        }
    }
    
    /**
     * Makes cacheFileName current. With no registered map it installs, registers and loads a new
     * empty map, and the LOADED broadcast later calls here again with isInitialCacheMap true. With
     * a registered map it takes over that map and, when isInitialCacheMap is set, merges in the
     * entries of the map that was current.
     */
    private void switchCache(String cacheFileName, boolean isInitialCacheMap) {
        AudioCacheMap audioCacheMap = getCacheMap(cacheFileName);
        if (audioCacheMap == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheEventListener);
            cacheMap.statusListener = broadcastListener;
            registerCacheMap(cacheFileName, cacheMap);
            loadCacheFile(cacheFileName);
        } else {
            audioCacheMap.deleteListener = cacheEventListener;
            audioCacheMap.statusListener = broadcastListener;
            // Without the flag, as when selectCache moves between two named caches, the previous
            // map's entries are not carried over.
            if (isInitialCacheMap) {
                if (cacheMap != null && audioCacheMap != cacheMap) {
                    audioCacheMap.mergeFrom(cacheMap);
                }
            }
            cacheMap = audioCacheMap;
        }
        // Set on both paths, so later saves, downloads and receiver checks refer to the new name
        // at once.
        currentCacheName = cacheFileName;
    }
    
    /**
     * Requires a non-empty name and a map, and skips a name that is already being saved. The map
     * is registered under the name before AudioCacheSaver starts, making it reachable through
     * getCacheMap.
     */
    private void saveCache(String cacheFileName, AudioCacheMap cacheMap) {
        if (cacheFileName != null && cacheFileName.length() > 0 && cacheMap != null) {
            if ( !cacheFileName.equals(savingFileName)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                registerCacheMap(cacheFileName, cacheMap);
                intent.putExtra("com.galravik.usanycradio.extra.FILENAME", cacheFileName);
                savingFileName = cacheFileName;
                ContextCompat.startForegroundService(AudioCacheService.this, intent);
            }
        }
    }
    
    /**
     * Always saves the map that is current right now, whatever name is passed.
     */
    private void saveCacheByName(String cacheFileName) {
        saveCache(cacheFileName, cacheMap);
    }
    
    private void updateLastSaved() {
        lastSavedTime = System.currentTimeMillis();
    }
    
    /**
     * True only when the last change is strictly later than the last completed save; both start at
     * zero, so a fresh service has nothing to save.
     */
    private boolean hasUnsavedChanges() {
        return lastModifiedTime > lastSavedTime;
    }
    
    /**
     * Saves the current map under the current name when it changed; with no current name saveCache
     * does nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            saveCache(currentCacheName, cacheMap);
        }
    }
    
    /**
     * Built once and then reused, so new downloads and progress updates all change the same
     * builder and therefore the same notification content.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Sets the set back to null once empty, matching the null checks in isPendingDownload.
     */
    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }
    
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }
    
    /**
     * Returns the part after the last separator, trying '/' before '\\'. Examples:
     * "/data/x/song.mp3" gives "song.mp3", "a\\b.mp3" gives "b.mp3", "song.mp3" stays unchanged,
     * and null gives "".
     */
    static String getFileNameOf(String filePath) {
        if (filePath == null) {
            return "";
        }
        int separator = filePath.lastIndexOf('/');
        if (separator < 0) {
            separator = filePath.lastIndexOf('\\');
        }
        return separator >= 0 ? filePath.substring(separator + 1) : filePath;
    }

    /**
     * Turns FileDownloader broadcasts into map updates, pending-set changes and this service's own
     * broadcasts. The map is updated when the download was started for the cache that is still
     * current, or when the current map reports the URI as available.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.galravik.usanycradio.extra.AUDIO_CACHE_FILENAME");
            // False when the name is missing or the cache was switched after the download started.
            boolean updateCurrent = audioCacheFileName != null && audioCacheFileName.equals(currentCacheName);
            if ("com.galravik.usanycradio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.galravik.usanycradio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (updateCurrent || cacheMap.isAvailable(fromUri)) {
                        String toPath = intent.getStringExtra("com.galravik.usanycradio.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Adding here also covers downloads this service did not queue itself, so
                        // their later outcome releases the foreground count.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            // DOWNLOADING is checked by its own if, so the else-if chain below is evaluated even
            // after it; the action strings are distinct, so only one branch matches.
            if ("com.galravik.usanycradio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.galravik.usanycradio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (updateCurrent || cacheMap.isAvailable(fromUri)) {
                        String toPath = intent.getStringExtra("com.galravik.usanycradio.extra.TO_PATH");
                        // The flag marks that a file now exists for the entry; deleteFile clears
                        // it again.
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.galravik.usanycradio.extra.AUTOPLAY", false);
                        // Autoplay fires only when the flag and the PendingIntent are both
                        // present; a cancelled PendingIntent is ignored.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.galravik.usanycradio.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // cancelled
                                }
                            }
                        }
                        // Computed before removal, because removePendingDownload would make
                        // isPendingDownload false. A download for the current cache always counts
                        // as pending.
                        boolean isPending = updateCurrent || isPendingDownload(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (isPending) {
                            onDownloadFinished();
                        }
                    }
                    // Runs even when the current map also took the update, so a download started
                    // for another cache file is always recorded into that file by the updater.
                    if (!updateCurrent) { // the download belongs to another cache file
                        String toPath = intent.getStringExtra("com.galravik.usanycradio.extra.TO_PATH");
                        startUpdater(audioCacheFileName, fromUri, toPath, intent);
                    }
                }
            } else if ("com.galravik.usanycradio.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.galravik.usanycradio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (updateCurrent || cacheMap.isAvailable(fromUri)) {
                        // Missing byte counts default to 0; the values are cast to int for
                        // setProgress.
                        long progressBytes = intent.getLongExtra("com.galravik.usanycradio.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.galravik.usanycradio.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.galravik.usanycradio.extra.TO_PATH");
                        String name = path != null ? getFileNameOf(path) : "";
                        updateDownloadProgress(name, progressBytes, totalBytes);
                    }
                }
            } else if ("com.galravik.usanycradio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.galravik.usanycradio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (updateCurrent || cacheMap.isAvailable(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    }
                    // Cancellation releases the foreground count whether or not the map was
                    // updated, provided the download was counted.
                    boolean isPending = updateCurrent || isPendingDownload(fromUri);
                    if (isPending) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            } else if ("com.galravik.usanycradio.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.galravik.usanycradio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (updateCurrent || cacheMap.isAvailable(fromUri)) {
                        // A non-empty message from the downloader is forwarded in an ERROR
                        // broadcast under FILE; otherwise the generic error broadcast is sent.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.galravik.usanycradio.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent alertIntent = new Intent();
                            alertIntent.setAction("com.galravik.usanycradio.AudioCache.broadcast.ERROR");
                            alertIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            alertIntent.putExtra("com.galravik.usanycradio.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(alertIntent);
                        } else {
                            broadcastError();
                        }
                    }
                    boolean isPending = updateCurrent || isPendingDownload(fromUri);
                    if (isPending) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            }
        }
        
        /**
         * Posts under the id used by startForeground, so the existing foreground notification is
         * updated in place rather than a second one being created.
         */
        private void updateDownloadProgress(String filename, long progressBytes, long totalBytes) {
            Notification notification = getNotificationBuilder()
                    .setContentText(filename)
                    .setProgress((int)totalBytes, (int)progressBytes, false)
                    .build();
            notificationManager.notify(R.id.audio_download_notification, notification);
        }

        /**
         * Re-broadcasts the downloader's progress start under this service's own DOWNLOADING
         * action.
         */
        private void broadcastDownloading(String uri, String toPath) {
            Intent intent = new Intent();
            intent.setAction("com.galravik.usanycradio.AudioCache.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.galravik.usanycradio.extra.FROM_URI", uri);
            intent.putExtra("com.galravik.usanycradio.extra.TO_PATH", toPath);
            localBroadcastManager.sendBroadcast(intent);
        }
    }
    
    /**
     * Acts only on outcomes for the save this service started, matched by savingFileName. All
     * three outcomes clear savingFileName and start any deferred load; only SAVED stamps
     * lastSavedTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.usanycradio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.galravik.usanycradio.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    updateLastSaved();
                    Intent saveIntent = new Intent();
                    saveIntent.setAction("com.galravik.usanycradio.AudioCache.broadcast.SAVED");
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra("com.galravik.usanycradio.extra.FILENAME", cacheFileName);
                    localBroadcastManager.sendBroadcast(saveIntent);
                    savingFileName = "";
                    // A load deferred behind the save starts only once the save has finished,
                    // whether it succeeded or not.
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCacheFile(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.galravik.usanycradio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save is reported with the service's CANCELLED broadcast, and the
                // change stays unsaved.
                String cacheFileName = intent.getStringExtra("com.galravik.usanycradio.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    broadcastCancelled(cacheFileName);
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCacheFile(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.galravik.usanycradio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // A failed save sends the generic error and leaves lastSavedTime unchanged, so
                // hasUnsavedChanges stays true.
                String cacheFileName = intent.getStringExtra("com.galravik.usanycradio.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCacheFile(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }
    
    /**
     * Handles AudioCacheLoader outcomes. A LOADED with the merge flag goes to completeMerge, and
     * only a true result is announced. A plain LOADED is acted on only when its name is still the
     * current cache. Other outcomes act only for the name in loadingFileName, except merge
     * requests.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.usanycradio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.galravik.usanycradio.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.galravik.usanycradio.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // A successful merge counts as a modification, so the combined map is
                        // saved on the next save-if-changed.
                        if (AudioCacheService.completeMerge(AudioCacheService.this, cacheFileName)) {
                            updateLastModified();
                            broadcastLoaded(cacheFileName);
                            return;
                        }
                    } else if (cacheFileName.equals(currentCacheName)) {
                        // switchCache now finds the registered map for the name and, with
                        // isInitialCacheMap true, merges in the entries of the temporary map
                        // created when the load started.
                        switchCache(cacheFileName, true);
                        if (cacheFileName.equals(pendingLoadName)) {
                            pendingLoadName = "";
                        }
                        updateLastModified();
                        broadcastLoaded(cacheFileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.galravik.usanycradio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.galravik.usanycradio.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                    broadcastCancelled(cacheFileName);
                    loadingFileName = "";
                }
            } else if ("com.galravik.usanycradio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // For merge requests a missing file is recorded so mergeAndDelete will not retry
                // it; for normal loads it is reported as an error.
                String cacheFileName = intent.getStringExtra("com.galravik.usanycradio.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.galravik.usanycradio.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, cacheFileName);
                } else if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.galravik.usanycradio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.galravik.usanycradio.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.galravik.usanycradio.extra.MERGE_AND_DELETE", false);
                // Errors on merge loads are dropped silently; only a normal load in progress is
                // reported and cleared.
                if (!mergeAndDelete) {
                    if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }
    
    /**
     * Handles AudioCacheUpdater outcomes for downloads recorded into another cache file. SAVED may
     * fire autoplay and always broadcasts DOWNLOADED; any outcome releases the foreground count
     * when the URI is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.usanycradio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.galravik.usanycradio.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.galravik.usanycradio.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.galravik.usanycradio.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.galravik.usanycradio.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // cancelled
                            }
                        }
                    }
                    // Both branches broadcast DOWNLOADED; only a URI still pending also leaves the
                    // set and ends one counted download.
                    if (isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.galravik.usanycradio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled and failed updates only release the pending entry and foreground
                // count; no broadcast is sent.
                String fromUri = intent.getStringExtra("com.galravik.usanycradio.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            } else if ("com.galravik.usanycradio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.galravik.usanycradio.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            }
        }
    }
}
