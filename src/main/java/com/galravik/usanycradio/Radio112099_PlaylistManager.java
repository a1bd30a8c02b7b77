/*
 * Runs playlist work on the IntentService worker thread, where onHandleIntent handles LOAD, EXPAND
 * and SAVE intents one at a time. CANCEL is acted on earlier, in onStartCommand on the main
 * thread, so it can flag a loader or expander that is still running. Each stage goes through
 * setStatus, which writes the status to a volatile field and to private SharedPreferences, so the
 * static status queries can read it from any context. Outcomes go out as LocalBroadcastManager
 * broadcasts. The static currentPlaylist holds the last loaded or expanded playlist; EXPAND reads
 * it as its source and SAVE writes it out.
 */
package com.galravik.usanycradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio112099_PlaylistManager extends IntentService
{
  /**
   * Shared across service instances and reachable through the static getter and setter; a
   * successful LOAD or EXPAND replaces it.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Set to true only by a CANCEL intent in onStartCommand and never reset, so it stays true for
   * the rest of this instance.
   */
  private volatile boolean cancelled;
  /**
   * Volatile because onStartCommand and onDestroy read these on the main thread while
   * onHandleIntent replaces them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * In-memory copy of the last status: error and not-loaded broadcasts send its name, and
   * onDestroy checks it for SAVING.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;

  public Radio112099_PlaylistManager()
  {
    super("Radio112099_PlaylistManager");
  }

  /**
   * Builds a LOAD intent with max age 0, which loadPlaylist treats as no age limit; without that
   * extra, onHandleIntent would default to 86400000 ms (one day).
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.galravik.usanycradio.Radio112099.PlaylistManager.action.LOAD", null, context, Radio112099_PlaylistManager.class);
    intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the playlist read by a new PlaylistLoader. It returns null if the load is cancelled or
   * fails, which leaves the status unchanged, or if the file is stale, missing or unreadable, each
   * of which sets its own status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.playlistLoader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader loader = this.playlistLoader;
    Playlist loadedPlaylist = null;
    if (loader != null)
    {
      PlaylistStatus playlistStatus;
      try
      {
        // Age is measured from when loading began; for example, with a limit of 86400000 and a
        // loader timestamp 90000000 ms before the start, age exceeds the limit and the status
        // becomes STALE.
        long startMillis = System.currentTimeMillis();
        this.playlistLoader.load(this, filename);
        // A cancelled or failed load returns null without a status change, and the caller then
        // chooses between the cancelled and not-loaded broadcasts.
        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.isFailed()))
        {
          long ageMillis = startMillis - this.playlistLoader.timestamp;
          // A positive max age rejects files older than it or dated in the future
          if ((maxAgeMillis > 0L) && ((ageMillis < 0L) || (ageMillis > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return loadedPlaylist;
          }
          // The read comes after the age check, so a stale file is not turned into a Playlist.
          loadedPlaylist = this.playlistLoader.read(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(loadedPlaylist);
        }
        return loadedPlaylist;
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException has to be caught before its superclass IOException, or NOT_FOUND
        // could never be set.
        playlistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        playlistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(playlistStatus);
    }
    return loadedPlaylist;
  }

  /**
   * Reads what setStatus stored in the same preferences file and returns UNKNOWN when nothing is
   * saved; valueOf throws if the stored text is not a PlaylistStatus name.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences("com.galravik.usanycradio.Radio112099.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  public static String getActionPrefix()
  {
    return "com.galravik.usanycradio.Radio112099.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Saves through a PlaylistLoader that wraps the playlist. A null playlist, a null or empty
   * filename, or an IOException ends in ERROR_SAVING and an error broadcast; success sets SAVED
   * and broadcasts the filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (this.playlistLoader == null)
        return;
      try
      {
        this.playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Keeps the field and the stored preference in step; saveStatusPref uses commit, which writes
   * synchronously, so getStatus sees the new value once this returns.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    saveStatusPref("STATUS", newStatus);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.galravik.usanycradio.Radio112099.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(broadcast);
  }

  private void saveStatusPref(String key, PlaylistStatus newStatus)
  {
    SharedPreferences preferences = getSharedPreferences("com.galravik.usanycradio.Radio112099.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * A null filename or id is left out of the broadcast; the current status name is always sent, so
   * receivers can tell which stage failed.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.galravik.usanycradio.Radio112099.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      broadcast.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      broadcast.putExtra("com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(broadcast);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = getStatus(context);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = getStatus(context);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Has to be set before any intent is handled, since every broadcast sent here goes through it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish. A pending or running load, or a pending or running
    // expansion, is cancelled as the service shuts down.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isPending()) || (this.playlistLoader.isRunning())))
      this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.galravik.usanycradio.Radio112099.PlaylistManager.action.LOAD".equals(action))
      {
        // Setting LOADING first makes isLoadingOrExpanding report true while the file is read.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME");
        long maxAgeMillis = intent.getLongExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation by the service flag, the loader or the expander wins and ends in
          // CANCELLED_LOADING. Otherwise a non-null playlist becomes currentPlaylist and is
          // broadcast with its id. A null result sends PLAYLIST_NOT_LOADED with whatever status
          // loadPlaylist left, such as STALE or NOT_FOUND.
          if ((!this.cancelled) && ((this.playlistLoader == null) || (!this.playlistLoader.isCancelled())) && ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled())))
          {
            if (loadedPlaylist != null)
            {
              if (loadedPlaylist != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.galravik.usanycradio.Radio112099.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = loadedPlaylist;
                loadedIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", filename);
                loadedIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
              }
              return;
            }
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.galravik.usanycradio.Radio112099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // A null or empty filename is reported as ERROR_LOADING, and no loader is created.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      if ("com.galravik.usanycradio.Radio112099.PlaylistManager.action.EXPAND".equals(action))
      {
        // Builds a new playlist from four string-array resources named by the extras, taking id,
        // name and metadata from currentPlaylist.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.id;
          boolean saveAfterExpanding = false;
          int filesResId = intent.getIntExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String saveFilename = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME");
          // Saving after expansion needs a non-empty filename and the SAVE_AFTER_EXPANDING flag; a
          // null filename passes this test, but savePlaylist then reports ERROR_SAVING.
          if ((!"".equals(saveFilename)) && (intent.getBooleanExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expandedPlaylist;
          // A CANCEL that arrives before expansion starts ends here with CANCELLED_EXPANDING and
          // the source id.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          }
          else if (sourcePlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
              if (this.playlistExpander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander expander = this.playlistExpander;
                // The source's title, info, description and image are copied onto the expander
                // before expand and build produce the new playlist.
                expander.title = sourcePlaylist.title;
                expander.info = sourcePlaylist.info;
                expander.description = sourcePlaylist.description;
                expander.image = sourcePlaylist.image;
                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // Checked after the build, so an expansion cancelled midway reports CANCELLED_EXPANDING
          // instead of a result.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is given the source playlist; currentPlaylist is replaced only
            // afterwards, just before the PLAYLIST_EXPANDED broadcast.
            AudioService.onPlaylistExpanded(sourcePlaylist);
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.galravik.usanycradio.Radio112099.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            // The optional save runs after the expanded broadcast, so PLAYLIST_EXPANDED always
            // goes out before PLAYLIST_SAVED.
            if (saveAfterExpanding)
            {
              savePlaylist(expandedPlaylist, saveFilename);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        // With no currentPlaylist to expand, the error broadcast carries neither a filename nor an
        // id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.galravik.usanycradio.Radio112099.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // With no playlist loaded, savePlaylist gets null and reports ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME"));
        return;
      }
      if ("com.galravik.usanycradio.Radio112099.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread when the intent arrives, so a CANCEL reaches a load or expansion
    // already running on the worker thread instead of waiting in the queue behind it.
    if ((intent != null) && ("com.galravik.usanycradio.Radio112099.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null)
        this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      // Stopping the service leads to onDestroy, which does its own cancellation pass.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
