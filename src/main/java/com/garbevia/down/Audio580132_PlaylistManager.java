/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, one queued
 * intent at a time, and reports each result as a local broadcast. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static helpers can read
 * the latest state from any ContextWrapper. A loaded or expanded playlist goes into a static
 * field, which the EXPAND and SAVE actions then use, so one of them needs a prior successful LOAD,
 * EXPAND or setCurrentPlaylist. CANCEL intents are caught in onStartCommand on the main thread,
 * which sets volatile flags and cancels the current loader or expander; the worker checks these
 * after each long step.
 */
package com.garbevia.down;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio580132_PlaylistManager
extends IntentService
{
  /**
   * Set in onCreate; every broadcast method relies on it being set.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it on
   * the worker; only a CANCEL intent sets it.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * In-memory copy of the persisted status, used for the STATUS extra of error broadcasts and by
   * onDestroy.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it is shared by all service instances and by the static accessors.
   */
  private static Playlist currentPlaylist = null;
  
  public Audio580132_PlaylistManager()
  {
    super("Audio580132_PlaylistManager");
  }
  
  /**
   * The max age of 0 turns off the staleness check in loadPlaylist, while a LOAD intent without
   * this extra gets one day.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.garbevia.down.Audio580132.PlaylistManager.action.LOAD", null, context, Audio580132_PlaylistManager.class);
    intent.putExtra("com.garbevia.down.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.garbevia.down.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    // A new loader is stored in the field on each call so that onStartCommand and onDestroy cancel
    // the one now running.
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    PlaylistStatus failure;
    try
    {
      // now is read before loading, so age is measured from the start of the load. Example: a
      // timestamp 2000 ms before now with a max age of 1000 gives STALE.
      long now = System.currentTimeMillis();
      this.loader.load(this, fileName);
      if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
      {
        long age = now - this.loader.timestamp;
        // a positive max age rejects playlists that are too old or dated in the future
        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
        {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }
        playlist = this.loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
      }
      else if (this.loader.hasFailed())
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
      // A cancelled or failed load returns null; a cancelled one leaves the status to the caller.
      return playlist;
    }
    catch (FileNotFoundException e)
    {
      failure = PlaylistStatus.NOT_FOUND;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      failure = PlaylistStatus.ERROR_LOADING;
    }
    // Reached only through the two catch blocks; the status names the kind of failure.
    setStatus(failure);
    return playlist;
  }
  
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    SharedPreferences preferences = wrapper.getSharedPreferences("com.garbevia.down.Audio580132.PlaylistManager", Context.MODE_PRIVATE);
    // Before any status has been written, UNKNOWN is returned.
    if ((preferences == null) || (!preferences.contains("STATUS"))) {
      return PlaylistStatus.UNKNOWN;
    }
    return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
  }
  
  public static String getActionPrefix()
  {
    return "com.garbevia.down.Audio580132.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A null or empty file name fails without creating a loader.
    if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // The playlist is wrapped in a new loader, which does the writing.
    this.loader = new Playlist.PlaylistLoader(playlist);
    try
    {
      this.loader.save(this, fileName);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(fileName);
      return;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }
  
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    // Persisting lets other components read the status through the static helpers.
    putStatus("STATUS", newStatus);
  }
  
  private void broadcastPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.garbevia.down.Audio580132.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.garbevia.down.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void putStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.garbevia.down.Audio580132.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes synchronously, so the status is stored before any broadcast that follows.
        editor.commit();
      }
    }
  }
  
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.garbevia.down.Audio580132.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.garbevia.down.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.garbevia.down.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.garbevia.down.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus current = getStatus(wrapper);
    // EXPANDING counts as loading here and as saving in isSaving, so during an expand both return
    // true.
    return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus current = getStatus(wrapper);
    return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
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
    // stop unfinished work, but let a running save complete
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending()))) {
      this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    // Unlike the loader, the expander is cancelled whatever the status is.
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.garbevia.down.Audio580132.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is stored before the extras are checked, so observers see that work has begun.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.garbevia.down.PlaylistManager.extra.FILENAME");
        long maxAgeMillis = intent.getLongExtra("com.garbevia.down.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
        // Any of the three cancel signals sends the flow to CANCELLED_LOADING; an expander left
        // from an earlier EXPAND is checked too.
        if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
        {
          if (playlist != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.garbevia.down.Audio580132.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is set before AudioService and the receivers are told, so they
            // see the new playlist.
            currentPlaylist = playlist;
            AudioService.onPlaylistLoaded(playlist);
            loadedIntent.putExtra("com.garbevia.down.PlaylistManager.extra.FILENAME", fileName);
            loadedIntent.putExtra("com.garbevia.down.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(loadedIntent);
            return;
          }
          // The STATUS extra gives the reason set by loadPlaylist, such as STALE, NOT_FOUND or
          // ERROR_LOADING.
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction("com.garbevia.down.Audio580132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          notLoadedIntent.putExtra("com.garbevia.down.PlaylistManager.extra.STATUS", this.status.name());
          notLoadedIntent.putExtra("com.garbevia.down.PlaylistManager.extra.FILENAME", fileName);
          this.broadcastManager.sendBroadcast(notLoadedIntent);
          return;
        }
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if ("com.garbevia.down.Audio580132.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Copied locally so the work below uses one playlist even if the static field is replaced.
        Playlist source = currentPlaylist;
        if (source == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = source.id;
        int filesResId = intent.getIntExtra("com.garbevia.down.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.garbevia.down.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.garbevia.down.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.garbevia.down.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.garbevia.down.PlaylistManager.extra.FILENAME");
        boolean saveAfterExpanding;
        // Saving needs the flag set and a non-empty name; with the flag set and no name,
        // savePlaylist later reports ERROR_SAVING.
        if (("".equals(fileName)) || (!intent.getBooleanExtra("com.garbevia.down.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          saveAfterExpanding = false;
        } else {
          saveAfterExpanding = true;
        }
        Playlist expanded;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, source.id);
          return;
        }
        Resources resources = getResources();
        if (resources == null)
        {
          expanded = null;
        }
        else
        {
          // Stored in the field so a CANCEL arriving during the expansion can reach it.
          this.expander = new Playlist.PlaylistExpander(source.id, source.name);
          String[] files = resources.getStringArray(filesResId);
          String[] titles = resources.getStringArray(titlesResId);
          String[] descriptions = resources.getStringArray(descriptionsResId);
          String[] trackTypes = resources.getStringArray(trackTypesResId);
          this.expander.description = source.description;
          this.expander.imageUrl = source.imageUrl;
          this.expander.author = source.author;
          this.expander.category = source.category;
          expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
        }
        // Checked after expand returns, since a cancel can arrive while it runs.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expanded != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expanded);
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.garbevia.down.Audio580132.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The static playlist is replaced before the broadcast; any save happens after it, so
          // PLAYLIST_EXPANDED is sent before PLAYLIST_SAVED.
          currentPlaylist = expanded;
          expandedIntent.putExtra("com.garbevia.down.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
          this.broadcastManager.sendBroadcast(expandedIntent);
          if (saveAfterExpanding) {
            savePlaylist(expanded, fileName);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if ("com.garbevia.down.Audio580132.PlaylistManager.action.SAVE".equals(action))
      {
        // savePlaylist sets SAVING again, or ERROR_SAVING when it has no playlist or file name.
        setStatus(PlaylistStatus.SAVING);
        String fileName = intent.getStringExtra("com.garbevia.down.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, fileName);
        return;
      }
      if ("com.garbevia.down.Audio580132.PlaylistManager.action.CANCEL".equals(action))
      {
        // cancellation is handled in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // cancel requests act at once instead of waiting in the work queue
    if ((intent != null) && ("com.garbevia.down.Audio580132.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      // Runs on the main thread, possibly while the worker is inside a load or expand.
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // The intent is still passed to super below, so it is queued as well and then reaches
      // onHandleIntent, where CANCEL does nothing.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
