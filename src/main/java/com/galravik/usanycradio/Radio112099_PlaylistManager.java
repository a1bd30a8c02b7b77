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
  private static Playlist currentPlaylist = null;
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;

  public Radio112099_PlaylistManager()
  {
    super("Radio112099_PlaylistManager");
  }

  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.galravik.usanycradio.Radio112099.PlaylistManager.action.LOAD", null, paramContext, Radio112099_PlaylistManager.class);
    localIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.playlistLoader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localPlaylistLoader = this.playlistLoader;
    Playlist localPlaylist = null;
    if (localPlaylistLoader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        long l1 = System.currentTimeMillis();
        this.playlistLoader.load(this, paramString);
        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.isFailed()))
        {
          long l2 = l1 - this.playlistLoader.timestamp;
          // A positive max age rejects files older than it or dated in the future
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return localPlaylist;
          }
          localPlaylist = this.playlistLoader.read(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }

  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.galravik.usanycradio.Radio112099.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  public static String getActionPrefix()
  {
    return "com.galravik.usanycradio.Radio112099.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistLoader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.playlistLoader == null)
        return;
      try
      {
        this.playlistLoader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    saveStatusPref("STATUS", paramPlaylistStatus);
  }

  private void broadcastPlaylistSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.galravik.usanycradio.Radio112099.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", paramString);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  private void saveStatusPref(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.galravik.usanycradio.Radio112099.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.galravik.usanycradio.Radio112099.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isPending()) || (this.playlistLoader.isRunning())))
      this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if ("com.galravik.usanycradio.Radio112099.PlaylistManager.action.LOAD".equals(str1))
      {
        setStatus(PlaylistStatus.LOADING);
        String str2 = paramIntent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME");
        long l = paramIntent.getLongExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str2 != null) && (!"".equals(str2)))
        {
          Playlist localPlaylist1 = loadPlaylist(str2, l);
          if ((!this.cancelled) && ((this.playlistLoader == null) || (!this.playlistLoader.isCancelled())) && ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled())))
          {
            if (localPlaylist1 != null)
            {
              if (localPlaylist1 != null)
              {
                Intent localIntent1 = new Intent();
                localIntent1.setAction("com.galravik.usanycradio.Radio112099.PlaylistManager.broadcast.PLAYLIST_LOADED");
                localIntent1.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = localPlaylist1;
                localIntent1.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", str2);
                localIntent1.putExtra("com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID", localPlaylist1.id);
                this.broadcastManager.sendBroadcast(localIntent1);
              }
              return;
            }
            Intent localIntent2 = new Intent();
            localIntent2.setAction("com.galravik.usanycradio.Radio112099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntent2.addCategory("android.intent.category.DEFAULT");
            localIntent2.putExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS", this.status.name());
            localIntent2.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", str2);
            this.broadcastManager.sendBroadcast(localIntent2);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str2, null);
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str2, null);
        return;
      }
      if ("com.galravik.usanycradio.Radio112099.PlaylistManager.action.EXPAND".equals(str1))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist2 = currentPlaylist;
        if (localPlaylist2 != null)
        {
          String str3 = localPlaylist2.id;
          boolean saveAfterExpanding = false;
          int i = paramIntent.getIntExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID", 0);
          int j = paramIntent.getIntExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID", 0);
          int k = paramIntent.getIntExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int m = paramIntent.getIntExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String str4 = paramIntent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME");
          if ((!"".equals(str4)) && (paramIntent.getBooleanExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist localPlaylist3;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist2.id);
            localPlaylist3 = null;
            return;
          }
          else if (localPlaylist2 != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              this.playlistExpander = new Playlist.PlaylistExpander(localPlaylist2.id, localPlaylist2.name);
              if (this.playlistExpander != null)
              {
                String[] arrayOfString1 = localResources.getStringArray(i);
                String[] arrayOfString2 = localResources.getStringArray(j);
                String[] arrayOfString3 = localResources.getStringArray(k);
                String[] arrayOfString4 = localResources.getStringArray(m);
                Playlist.PlaylistExpander localPlaylistExpander = this.playlistExpander;
                localPlaylistExpander.title = localPlaylist2.title;
                localPlaylistExpander.info = localPlaylist2.info;
                localPlaylistExpander.description = localPlaylist2.description;
                localPlaylistExpander.image = localPlaylist2.image;
                localPlaylist3 = localPlaylistExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
              }
              else
              {
                localPlaylist3 = null;
              }
            }
            else
            {
              localPlaylist3 = null;
            }
          }
          else
          {
            localPlaylist3 = null;
          }
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, str3);
            return;
          }
          if (localPlaylist3 != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(localPlaylist2);
            if (localPlaylist3 != null)
            {
              Intent localIntent3 = new Intent();
              localIntent3.setAction("com.galravik.usanycradio.Radio112099.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent3.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = localPlaylist3;
              localIntent3.putExtra("com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID", localPlaylist3.id);
              this.broadcastManager.sendBroadcast(localIntent3);
            }
            if (saveAfterExpanding)
            {
              savePlaylist(localPlaylist3, str4);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, str3);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.galravik.usanycradio.Radio112099.PlaylistManager.action.SAVE".equals(str1))
      {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME"));
        return;
      }
      if ("com.galravik.usanycradio.Radio112099.PlaylistManager.action.CANCEL".equals(str1))
      {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ("com.galravik.usanycradio.Radio112099.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null)
        this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
