/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: it loads a
 * saved playlist, expands the current playlist with track arrays from resources, or saves it to a
 * file. Each step writes a status to shared preferences so that other components can read it
 * through the static getStatus helpers, and each result is reported as a local broadcast. The
 * loaded or expanded playlist is kept in a static field that is shared across service instances,
 * and EXPAND and SAVE work on it. A cancel intent is caught in onStartCommand on the main thread,
 * so it can stop work that is already running.
 */
package com.garsatro.music.GusttavoLima;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1585517535_6ac562238c_PlaylistManager extends IntentService {

  /**
   * Preferences file that holds only the STATUS key, which setStatus writes and getStatus reads.
   */
  private static final String PREFSNAME = "com.garsatro.music.GusttavoLima.Audioplayer_1585517535_6ac562238c.PlaylistManager";
  public static final String ACTION_PREFIX = "com.garsatro.music.GusttavoLima.Audioplayer_1585517535_6ac562238c.PlaylistManager.";
  // Extras use a shorter prefix than actions and broadcasts
  private static final String EXTRA_PREFIX = "com.garsatro.music.GusttavoLima.PlaylistManager.";

  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

  /**
   * Private, and only buildLoadIntent sets it, to 0, which loadPlaylist treats as no age limit.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

  private static final String PREFKEY_STATUS = "STATUS";

  /**
   * Static, so it outlives any one service instance: it is set by a successful load or expand or
   * by setCurrentPlaylist, and it is read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist = null;

  /**
   * Written on the worker thread and read in onDestroy on the main thread, so it is volatile.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a cancel intent in onStartCommand and never cleared here, so it stays true for the
   * rest of this instance's life.
   */
  private volatile boolean cancelled;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  public Audioplayer_1585517535_6ac562238c_PlaylistManager() {
    super("Audioplayer_1585517535_6ac562238c_PlaylistManager");
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Because the max age is 0, the load accepts saved data of any age, and the one-day default in
   * onHandleIntent is never used.
   */
  static Intent buildLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585517535_6ac562238c_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Reads the status from preferences rather than from an instance field, so it works from any
   * component while the service is stopped. It returns UNKNOWN if nothing has been stored yet, and
   * valueOf relies on saveStatus having written an enum constant name.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = context.getSharedPreferences(PREFSNAME, MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREFKEY_STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns null for a stale, missing, unreadable, cancelled or failed load. A cancelled or failed
   * loader sets no status, so the status stays LOADING and the caller decides what to report.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before the load, so the age is measured from the start of the request;
        // with a max age of 86400000 and a timestamp 90000000 ms old, the age exceeds the limit
        // and the status becomes STALE.
        long now = System.currentTimeMillis();
        loader.load(this, filename);

        if (!loader.isCancelled() && !loader.hasFailed()) {
          long age = now - loader.timestamp;
          // A timestamp in the future gives a negative age, which counts as stale unless the max
          // age is 0 or less.
          if ((maxAgeMilliseconds <= 0L) || (age >= 0L && age <= maxAgeMilliseconds)) {
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the new playlist before onHandleIntent stores it as
            // current and sends the broadcast.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast.
   * Otherwise the playlist is wrapped in a loader that writes it.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * Updates the field and the preferences together; commit writes synchronously, so a getStatus
   * call made after this returns sees the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus(PREFKEY_STATUS, status);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = this.getSharedPreferences(PREFSNAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * The status extra comes from the field, so every caller sets its error status before calling
   * this.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast helper uses this manager, and onCreate runs before any intent is delivered.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (this.loader != null) {
          this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null) {
          expander.cancel();
        }
        // Stopping leads to onDestroy, which cancels any loader or expander that is still pending
        // or running.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Set before the filename is checked, so the stored status never shows the previous request's
        // result during this one.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // default maximum age is one day
        final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
          // A cancel is checked after loading whatever the result, so a cancel that arrives during
          // the load reports CANCELLED_LOADING even if a playlist was built.
          if (cancelled || (loader != null && loader.isCancelled())
              || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist == null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
          } else if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Becoming current is what lets a later EXPAND or SAVE intent act on this playlist.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // The static field is read once so the rest of the expand works on one snapshot, even if
        // another load replaces it.
        Playlist source = currentPlaylist;
        if (source == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = source.id;
        // All four ids default to 0, which is not a valid resource id, so callers must supply each
        // array.
        final int filesResId = intent.getIntExtra(
            EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(
            EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(
            EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(
            EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent
            .getStringExtra(EXTRA_FILENAME);
        // "".equals(null) is false, so a missing filename still passes this test, and savePlaylist
        // then rejects it with ERROR_SAVING.
        boolean saveAfterExpand = (!"".equals(filename))
            && intent
                .getBooleanExtra(
                    EXTRA_SAVE_AFTER_EXPANDING,
                    false);
        Playlist playlist = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, source.id);
          return;
        } else {
          Resources res = getResources();
          if (res != null) {
            // The expander copies the source's id, title, description, base paths and author, so
            // the expanded playlist keeps those fields and gains the new tracks.
            this.expander = new Playlist.PlaylistExpander(
                source.id, source.title);
            if (expander != null) {
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res
                  .getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);
              expander.description = source.description;
              expander.resourcesBasePath = source.resourcesBasePath;
              expander.artworkBasePath = source.artworkBasePath;
              expander.author = source.author;
              playlist = expander.addTracks(files, titles,
                  descriptions, trackTypes).build();
            }
          }
        }

        // A cancel takes precedence over a playlist that was built, which is then neither stored
        // nor broadcast.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(playlist);
          if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
          }

          // The save runs after the EXPANDED broadcast, so its SAVED or ERROR_SAVING status
          // replaces EXPANDED.
          if (saveAfterExpand) {
            savePlaylist(playlist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again or ERROR_SAVING, so this first write only covers the
        // short time before it runs.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public void onDestroy() {
    // A loader is not cancelled while the status is SAVING, so a save in progress can finish
    // writing its file.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }
}
