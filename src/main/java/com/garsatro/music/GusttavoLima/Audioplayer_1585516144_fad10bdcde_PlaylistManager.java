/*
 * Loads, expands and saves one Playlist on the IntentService worker thread, handling queued
 * intents one at a time and reporting each outcome as a local broadcast. A load reads a file
 * through Playlist.PlaylistLoader and checks its age. An expand rebuilds the current playlist with
 * tracks from four string-array resources through Playlist.PlaylistExpander. A save writes the
 * current playlist through a new loader. The last loaded or expanded playlist lives in a static
 * field that other code shares, and every status change is also written to SharedPreferences so
 * the static helpers can read it from any context. A cancel intent is handled on the main thread
 * by setting flags that the worker checks after each step.
 */
package com.garsatro.music.GusttavoLima;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1585516144_fad10bdcde_PlaylistManager extends IntentService
{
   /**
    * Actions and broadcasts are built on this prefix, and getActionPrefix returns it as is.
    */
   final static String PREFIX = "com.garsatro.music.GusttavoLima.Audioplayer_1585516144_fad10bdcde.PlaylistManager.";
   final static String ACTION_PREFIX = (PREFIX + "action.");
   final static String BROADCAST_PREFIX = (PREFIX + "broadcast.");
   // Extras use a shorter prefix than actions and broadcasts.
   final static String EXTRA_PREFIX = "com.garsatro.music.GusttavoLima.PlaylistManager.extra.";
   final static String FILENAME_KEY = (EXTRA_PREFIX + "FILENAME");
   final static String FILES_RES_ID_KEY = (EXTRA_PREFIX + "FILES_RES_ID");
   final static String TITLES_RES_ID_KEY = (EXTRA_PREFIX + "TITLES_RES_ID");
   final static String DESCRIPTIONS_RES_ID_KEY = (EXTRA_PREFIX + "DESCRIPTIONS_RES_ID");
   final static String TRACK_TYPES_RES_ID_KEY = (EXTRA_PREFIX + "TRACK_TYPES_RES_ID");
   final static String SAVE_AFTER_EXPANDING_KEY = (EXTRA_PREFIX + "SAVE_AFTER_EXPANDING");
   final static String PLAYLIST_ID_KEY = (EXTRA_PREFIX + "PLAYLIST_ID");
   /**
    * Error and not-loaded broadcasts carry status.name() under this key so receivers can see why
    * the request ended.
    */
   final static String STATUS_KEY = (EXTRA_PREFIX + "STATUS");
   /**
    * Milliseconds; a value of zero or less turns off the stale check in loadPlaylist.
    */
   final static String MAX_AGE_MILLISECS_KEY = (EXTRA_PREFIX + "MAX_AGE_MILLISECS");
   final static String LOAD_ACTION = (ACTION_PREFIX + "LOAD");
   final static String SAVE_ACTION = (ACTION_PREFIX + "SAVE");
   final static String EXPAND_ACTION = (ACTION_PREFIX + "EXPAND");
   final static String CANCEL_ACTION = (ACTION_PREFIX + "CANCEL");
   final static String PLAYLIST_LOADED_BROADCAST = (BROADCAST_PREFIX + "PLAYLIST_LOADED");
   final static String PLAYLIST_NOT_LOADED_BROADCAST = (BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
   final static String PLAYLIST_SAVED_BROADCAST = (BROADCAST_PREFIX + "PLAYLIST_SAVED");
   final static String PLAYLIST_EXPANDED_BROADCAST = (BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
   final static String ERROR_BROADCAST = (BROADCAST_PREFIX + "ERROR");
   /**
    * Name of the SharedPreferences file that holds the status; STATUS_PREF_KEY is its only key.
    */
   final static String STATUS_PREF = "com.garsatro.music.GusttavoLima.Audioplayer_1585516144_fad10bdcde.PlaylistManager";
   final static String STATUS_PREF_KEY = "STATUS";
   private LocalBroadcastManager broadcastManager;
   /**
    * Static, so it outlives a single intent and a single service instance within the process; only
    * a successful load or expand, or setCurrentPlaylist, replaces it.
    */
   private static Playlist currentPlaylist;
   /**
    * In-memory copy of the last status; setStatus also writes it to preferences.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * These four fields are volatile because onStartCommand writes them on the main thread while
    * onHandleIntent reads them on the worker thread; cancelled is only ever set to true, so it
    * stays set for the rest of this instance's life.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   private volatile boolean cancelled;
   
   public Audioplayer_1585516144_fad10bdcde_PlaylistManager()
   {
      super(Audioplayer_1585516144_fad10bdcde_PlaylistManager.class.getSimpleName());
   }
   
   @Override
   public void onCreate()
   {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }
   
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
      // effect while the worker is still busy; the cancel intent is still queued, and
      // onHandleIntent ignores it.
      if((intent != null) && (CANCEL_ACTION.equals(intent.getAction())))
      {
         cancelled = true;
         if(loader != null)
         {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
         if(expander != null)
         {
            expander.cancel();
         }
         // stopSelf with no start id stops the service even with intents still queued, and
         // onDestroy then cancels any pending or running work.
         stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }
   
   @Override
   protected void onHandleIntent(Intent intent)
   {
      if(intent != null)
      {
         final String action = intent.getAction();
         if(LOAD_ACTION.equals(action))
         {
            // LOADING is set before the file name is checked, so a null or empty name moves from
            // LOADING straight to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(FILENAME_KEY);
            // Defaults to one day (86,400,000 ms = 24 × 60 × 60 × 1000) when the extra is absent.
            long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_KEY, 86400000L);
            if((fileName != null) && (!"".equals(fileName)))
            {
               final Playlist playlist = loadPlaylist(fileName, maxAge);
               // If any of the three cancel flags is set, status becomes CANCELLED_LOADING and
               // currentPlaylist is left unchanged, even when the load itself succeeded.
               if((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled())))
               {
                  if(playlist != null)
                  {
                     if(playlist != null)
                     {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(FILENAME_KEY, fileName);
                        broadcastIntent.putExtra(PLAYLIST_ID_KEY, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                     }
                  }
                  else
                  {
                     // Sent when loadPlaylist returned null without a cancel; STATUS_KEY holds
                     // whatever loadPlaylist left, such as STALE or NOT_FOUND.
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                     broadcastIntent.addCategory("android.intent.category.DEFAULT");
                     broadcastIntent.putExtra(STATUS_KEY, status.name());
                     broadcastIntent.putExtra(FILENAME_KEY, fileName);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(fileName, null);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(fileName, null);
            }
         }
         else if(EXPAND_ACTION.equals(action))
         {
            // Works on the static currentPlaylist, so a successful load or a call to
            // setCurrentPlaylist must come first.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if(playlist != null)
            {
               String playlistId = playlist.id;
               // Missing resource ids default to 0 and are passed on unchanged.
               int filesResID = intent.getIntExtra(FILES_RES_ID_KEY, 0);
               int titlesResID = intent.getIntExtra(TITLES_RES_ID_KEY, 0);
               int descriptionsResID = intent.getIntExtra(DESCRIPTIONS_RES_ID_KEY, 0);
               int trackTypesResID = intent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);
               String fileName = intent.getStringExtra(FILENAME_KEY);
               // A null file name passes the empty-string test, so only the boolean extra decides;
               // savePlaylist then rejects the null name and broadcasts ERROR_SAVING.
               boolean saveAfterExpand = ((!"".equals(fileName)) && (intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false)));
               Playlist expandedPlaylist = expandPlaylist(playlist, filesResID, titlesResID, descriptionsResID, trackTypesResID);
               // Only the expander's own flag is checked here; the service-wide cancelled flag
               // instead suppresses the error broadcast below, because expandPlaylist has already
               // sent one.
               if((expander == null) || (!expander.isCancelled()))
               {
                  if(expandedPlaylist != null)
                  {
                     setStatus(PlaylistStatus.EXPANDED);
                     // AudioService is told on the worker thread, before currentPlaylist is
                     // replaced and before the broadcast goes out.
                     AudioService.onPlaylistExpanded(expandedPlaylist);
                     if(expandedPlaylist != null)
                     {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(PLAYLIST_ID_KEY, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                     }
                     if(saveAfterExpand)
                     {
                        // The save runs after the EXPANDED broadcast, moving status to SAVING and
                        // then to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, fileName);
                     }
                  }
                  else if(!cancelled)
                  {
                     setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null, playlistId);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if(SAVE_ACTION.equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds; a null playlist or a null or empty name
            // produces an ERROR_SAVING broadcast from savePlaylist.
            savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_KEY));
         }
         else if(CANCEL_ACTION.equals(action))
         {
            // Cancellation is handled in onStartCommand.
         }
      }
   }
   
   /**
    * Returns a playlist only when the load finished without cancel or failure and the data is
    * fresh; otherwise it returns null with status set to STALE, NOT_FOUND or ERROR_LOADING, or
    * left at LOADING. The loader is stored in the field so onStartCommand and onDestroy can cancel
    * it.
    */
   private Playlist loadPlaylist(String fileName, long maxAge)
   {
      Playlist playlist = null;
      loader = new Playlist.PlaylistLoader();
      if(loader != null)
      {
         try
         {
            // The clock is read before loading and the loader's timestamp is subtracted
            // afterwards; for example, with now = 1,000,000, timestamp = 900,000 and maxAge =
            // 86,400,000, age = 100,000 and the playlist counts as fresh.
            long age = System.currentTimeMillis();
            loader.load(this, fileName);
            if((!loader.isCancelled()) && (!loader.hasFailed()))
            {
               // A playlist older than the maximum age is reported as stale.
               age -= loader.timestamp;
               // A negative age, meaning a timestamp ahead of the clock, is also treated as stale
               // whenever maxAge is positive.
               if((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
               {
                  setStatus(PlaylistStatus.STALE);
               }
               else
               {
                  playlist = loader.createPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // Called before the caller checks for a cancel, so AudioService can be told of a
                  // playlist that is then reported as cancelled.
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
         }
         catch(FileNotFoundException e)
         {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get its own status.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch(IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }
   
   /**
    * Builds a new playlist that keeps the id, title, description, category, author and artwork and
    * adds tracks from resource arrays. If a cancel was already requested, it sends the error
    * broadcast itself and returns null, and the caller then sends nothing more.
    */
   private Playlist expandPlaylist(final Playlist playlist, int filesResID, int titlesResID, int descriptionsResID, int trackTypesResID)
   {
      Playlist expandedPlaylist = null;
      if(cancelled)
      {
         setStatus(PlaylistStatus.CANCELLED_EXPANDING);
         broadcastError(null, playlist.id);
      }
      else if(playlist != null)
      {
         Resources resources = getResources();
         if(resources != null)
         {
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if(expander != null)
            {
               // Each id must name an existing string array; Resources.getStringArray throws
               // Resources.NotFoundException otherwise, and nothing here catches it.
               String[] files = resources.getStringArray(filesResID);
               String[] titles = resources.getStringArray(titlesResID);
               String[] descriptions = resources.getStringArray(descriptionsResID);
               String[] trackTypes = resources.getStringArray(trackTypesResID);
               expander.description = playlist.description;
               expander.category = playlist.category;
               expander.author = playlist.author;
               expander.artwork = playlist.artwork;
               expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
         }
      }
      return expandedPlaylist;
   }
   
   /**
    * Wraps the playlist in a new loader that replaces the field, so a loader from an earlier load
    * can no longer be cancelled through it. A null playlist, a null or empty name, or an
    * IOException all fall through to ERROR_SAVING.
    */
   private void savePlaylist(Playlist playlist, String fileName)
   {
      if((playlist != null) && (fileName != null) && (!"".equals(fileName)))
      {
         setStatus(PlaylistStatus.SAVING);
         loader = new Playlist.PlaylistLoader(playlist);
         if(loader != null)
         {
            try
            {
               loader.save(this, fileName);
               setStatus(PlaylistStatus.SAVED);
               broadcastPlaylistSaved(fileName);
               // Returning here skips the shared error path below.
               return;
            }
            catch(IOException e)
            {
               e.printStackTrace();
            }
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
   }
   
   /**
    * commit is synchronous, so readStatus in another component sees the new value as soon as this
    * returns.
    */
   private void setStatus(PlaylistStatus s)
   {
      status = s;
      saveStatus(STATUS_PREF_KEY, s);
   }
   
   private void broadcastPlaylistSaved(String fileName)
   {
      Intent intent = new Intent();
      intent.setAction(PLAYLIST_SAVED_BROADCAST);
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra(FILENAME_KEY, fileName);
      broadcastManager.sendBroadcast(intent);
   }
   
   /**
    * The status name is always attached; the file name and playlist id are added only when they
    * are non-null.
    */
   private void broadcastError(String fileName, String playlistUUID)
   {
      Intent intent = new Intent();
      intent.setAction(ERROR_BROADCAST);
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra(STATUS_KEY, status.name());
      if(fileName != null)
      {
         intent.putExtra(FILENAME_KEY, fileName);
      }
      if(playlistUUID != null)
      {
         intent.putExtra(PLAYLIST_ID_KEY, playlistUUID);
      }
      broadcastManager.sendBroadcast(intent);
   }
   
   private void saveStatus(String key, PlaylistStatus status)
   {
      SharedPreferences prefs = getSharedPreferences(STATUS_PREF, Context.MODE_PRIVATE);
      if(prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null)
         {
            editor.putString(key, status.name());
            editor.commit();
         }
      }
   }
   
   @Override
   public void onDestroy()
   {
      // A loader is left alone while status is SAVING, so a save in progress is not marked
      // cancelled.
      if((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
      {
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if((expander != null) && ((expander.isPending()) || (expander.isRunning())))
      {
         expander.cancel();
      }
      super.onDestroy();
   }
   
   /**
    * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
    * if the stored text is not a PlaylistStatus name.
    */
   static PlaylistStatus readStatus(ContextWrapper cw)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences sp = cw.getSharedPreferences(STATUS_PREF, Context.MODE_PRIVATE);
      if((sp != null) && (sp.contains(STATUS_PREF_KEY)))
      {
         status = PlaylistStatus.valueOf(sp.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }
   
   static boolean isLoading(ContextWrapper cw)
   {
      PlaylistStatus status = readStatus(cw);
      // EXPANDING also counts as loading here.
      return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
   }
   
   static boolean isExpanding(ContextWrapper cw)
   {
      return readStatus(cw) == PlaylistStatus.EXPANDING;
   }
   
   static boolean isSaving(ContextWrapper cw)
   {
      PlaylistStatus status = readStatus(cw);
      // EXPANDING also counts as saving here.
      return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
   }
   
   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }
   
   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }
   
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent(LOAD_ACTION, null, context, Audioplayer_1585516144_fad10bdcde_PlaylistManager.class);
      intent.putExtra(FILENAME_KEY, filename);
      // A max age of 0 turns off the stale check, so a file loaded through this intent is accepted
      // whatever its timestamp.
      intent.putExtra(MAX_AGE_MILLISECS_KEY, 0L);
      return intent;
   }
   
   public static String getActionPrefix()
   {
      return PREFIX;
   }
}
