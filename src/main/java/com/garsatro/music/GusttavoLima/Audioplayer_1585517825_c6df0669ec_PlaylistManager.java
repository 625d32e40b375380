/*
 * Runs playlist work on a background queue: LOAD reads a playlist file, checks its age and
 * publishes it; EXPAND adds tracks from string-array resources to the current playlist and may
 * save it; SAVE writes the current playlist to a file. onHandleIntent dispatches each queued
 * intent by its action, while a CANCEL intent is caught earlier in onStartCommand, which flags the
 * running loader or expander. Status changes go through setStatus, which also commits the status
 * to shared preferences so that getStatus and the static is-checks can read it without a service
 * instance. Results are announced with local broadcasts, and the loaded or expanded playlist is
 * kept in a static field shared with getPlaylist and setPlaylist.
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

public class Audioplayer_1585517825_c6df0669ec_PlaylistManager extends IntentService {
/**
 * Static, so the playlist outlives a single service instance; LOAD and EXPAND replace it, SAVE and
 * EXPAND read it, and other code reaches it through getPlaylist and setPlaylist.
 */
private static Playlist currentPlaylist;
/**
 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread, hence
 * volatile; it holds the loader of the latest load or save.
 */
private volatile Playlist.PlaylistLoader loader;
private volatile Playlist.PlaylistExpander expander;
/**
 * Set by a CANCEL intent and never reset here, so every later LOAD or EXPAND handled by this
 * instance ends as cancelled.
 */
private volatile boolean cancelled;
private LocalBroadcastManager broadcastManager;
/**
 * In-memory copy of the last status; broadcastError reads it, so setStatus must run before an
 * error broadcast.
 */
private volatile PlaylistStatus status;

public Audioplayer_1585517825_c6df0669ec_PlaylistManager()
{
    super("Audioplayer_1585517825_c6df0669ec_PlaylistManager");
    // Only the field is set here; the stored preference keeps whatever status was last committed.
    status = PlaylistStatus.UNKNOWN;
}

/**
 * Creates an intent that loads the given playlist file without an age limit.
 */
static Intent newLoadIntent(
		Context context, String fileName
) {
    Intent intent = new Intent("com.garsatro.music.GusttavoLima.Audioplayer_1585517825_c6df0669ec.PlaylistManager.action.LOAD", null, context, Audioplayer_1585517825_c6df0669ec_PlaylistManager.class);
    intent.putExtra("com.garsatro.music.GusttavoLima.PlaylistManager.extra.FILENAME", fileName);
    // A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
    // extra gets the 24-hour default in onHandleIntent.
    intent.putExtra("com.garsatro.music.GusttavoLima.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
}

/**
 * Loads the playlist stored in the given file. A playlist older than maxAgeMilliseconds
 * (when that is positive) is reported as stale and not loaded.
 */
private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds)
{
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
        PlaylistStatus playlistStatus;
        try
        {
            // The time is taken before loading, so the duration of the load itself is not counted
            // in the age.
            long currentTime = System.currentTimeMillis();
            this.loader.load(this, fileName);
            if (!this.loader.isCancelled() && !this.loader.hasFailed())
            {
                long age = currentTime - this.loader.timestamp;
                // A timestamp in the future gives a negative age and also counts as stale.
                // Example: with a limit of 86400000 and a file stamped 90000000 ms before now, the
                // age exceeds the limit, so the status becomes STALE and null is returned.
                if (maxAgeMilliseconds > 0L && (age < 0L || age > maxAgeMilliseconds))
                {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = this.loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // The audio service receives the playlist before onHandleIntent stores it and
                // broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            }
            // Null here when the loader reports cancelled or failed; after a failure without an
            // exception, the status stays LOADING as set by onHandleIntent.
            return playlist;
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // get its own NOT_FOUND status.
            playlistStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            playlistStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(playlistStatus);
    }
    return playlist;
}

/**
 * Reads the committed value, so the answer stays the same after the service is gone, until the
 * next setStatus. A stored string that names no constant makes valueOf throw
 * IllegalArgumentException.
 */
static PlaylistStatus getStatus(ContextWrapper context)
{
    SharedPreferences prefs = context.getSharedPreferences("com.garsatro.music.GusttavoLima.Audioplayer_1585517825_c6df0669ec.PlaylistManager", Context.MODE_PRIVATE);
    return prefs != null && prefs.contains("STATUS")
            ? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
}

public static String getActionPrefix()
{
    return "com.garsatro.music.GusttavoLima.Audioplayer_1585517825_c6df0669ec.PlaylistManager.";
}

static void setPlaylist(Playlist playlist)
{
    currentPlaylist = playlist;
}

/**
 * A null playlist, a null or empty file name and an IOException all end in ERROR_SAVING plus an
 * error broadcast; only success broadcasts PLAYLIST_SAVED.
 */
private void savePlaylist(Playlist playlist, String fileName)
{
    if (playlist != null && fileName != null && !"".equals(fileName))
    {
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null)
        {
            return;
        }
        try
        {
            this.loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(fileName);
            return;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
}

private void setStatus(PlaylistStatus status)
{
    this.status = status;
    saveStatus("STATUS", status);
}

private void broadcastSaved(String fileName)
{
    Intent intent = new Intent();
    intent.setAction("com.garsatro.music.GusttavoLima.Audioplayer_1585517825_c6df0669ec.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.garsatro.music.GusttavoLima.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
}

private void saveStatus(String key, PlaylistStatus status)
{
    SharedPreferences prefs = getSharedPreferences("com.garsatro.music.GusttavoLima.Audioplayer_1585517825_c6df0669ec.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
    	SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
            editor.putString(key, status.name());
            // Unlike apply, commit writes before it returns, so a status read right after
            // setStatus already sees the new value.
            editor.commit();
        }
    }
}

private void broadcastError(String fileName, String playlistId)
{
    Intent intent = new Intent();
    intent.setAction("com.garsatro.music.GusttavoLima.Audioplayer_1585517825_c6df0669ec.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    // The status comes from the field rather than a parameter, which is why each caller sets the
    // status just before calling this.
    intent.putExtra("com.garsatro.music.GusttavoLima.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
        intent.putExtra("com.garsatro.music.GusttavoLima.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
		intent.putExtra("com.garsatro.music.GusttavoLima.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
}

static Playlist getPlaylist() {
    return currentPlaylist;
}

/**
 * Checks the current playlist's expansion status.
 */
static boolean isExpanding(ContextWrapper context)
{
    return getStatus(context) == PlaylistStatus.EXPANDING;
}

/**
 * Checks whether the current playlist is being loaded or expanded.
 */
static boolean isLoading(ContextWrapper context)
{
    PlaylistStatus playlistStatus = getStatus(context);
    return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
}

/**
 * Checks whether the current playlist is being saved or expanded.
 */
static boolean isSaving(ContextWrapper context)
{
    PlaylistStatus playlistStatus = getStatus(context);
    return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
}

@Override
public void onCreate() {
    super.onCreate();
    // Every broadcast method uses this manager; onCreate runs before any intent reaches
    // onStartCommand or onHandleIntent.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
}

@Override
public void onDestroy()
{
    // A loader is left alone while the status is SAVING, so a save in progress is not flagged;
    // otherwise a pending or running loader is marked cancelled.
    if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
        this.expander.cancel();
    }
    super.onDestroy();
}

@Override
protected void onHandleIntent(Intent intent)
{
    if (intent == null) {
    	return;
    }
    
    String action = intent.getAction();
    if ("com.garsatro.music.GusttavoLima.Audioplayer_1585517825_c6df0669ec.PlaylistManager.action.LOAD".equals(action))
    {
        setStatus(PlaylistStatus.LOADING);
        String extra_filename = intent.getStringExtra("com.garsatro.music.GusttavoLima.PlaylistManager.extra.FILENAME");
        // Without the extra, a load accepts files up to 86400000 ms, which is 24 hours, old.
        long maxAgeMilliseconds = intent.getLongExtra("com.garsatro.music.GusttavoLima.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((extra_filename != null) && (!"".equals(extra_filename)))
        {
            Playlist loadedPlaylist = loadPlaylist(extra_filename, maxAgeMilliseconds);
            // Cancellation is checked after loading because a CANCEL can arrive on the main thread
            // while loadPlaylist runs.
            if (!this.cancelled && ((this.loader == null) || (!this.loader.isCancelled()))
                    && ((this.expander == null) || (!this.expander.isCancelled())))
            {
                if (loadedPlaylist != null)
                {
                    if (loadedPlaylist != null)
                    {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.garsatro.music.GusttavoLima.Audioplayer_1585517825_c6df0669ec.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory("android.intent.category.DEFAULT");
						// Stored before the broadcast, so receivers that call getPlaylist see the
						// new playlist.
						currentPlaylist = loadedPlaylist;
						broadcastIntent.putExtra("com.garsatro.music.GusttavoLima.PlaylistManager.extra.FILENAME", extra_filename);
						broadcastIntent.putExtra("com.garsatro.music.GusttavoLima.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                }
				// Reached when loading returned null without a cancel; the STATUS extra tells
				// receivers why, for example STALE or NOT_FOUND.
				Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.garsatro.music.GusttavoLima.Audioplayer_1585517825_c6df0669ec.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                broadcastIntent.putExtra("com.garsatro.music.GusttavoLima.PlaylistManager.extra.STATUS", this.status.name());
                broadcastIntent.putExtra("com.garsatro.music.GusttavoLima.PlaylistManager.extra.FILENAME", extra_filename);
                this.broadcastManager.sendBroadcast(broadcastIntent);
				return;
            }
            
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(extra_filename, null);
            return;
        }
        
		// Reached only for a null or empty file name.
		setStatus(PlaylistStatus.ERROR_LOADING);
		broadcastError(extra_filename, null);
        return;
    }
    if ("com.garsatro.music.GusttavoLima.Audioplayer_1585517825_c6df0669ec.PlaylistManager.action.EXPAND".equals(action))
    {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND works on the playlist from an earlier LOAD or setPlaylist; without one it ends in
        // ERROR_EXPANDING with no playlist id.
        Playlist loadedPlaylist = currentPlaylist;
        if (loadedPlaylist != null)
        {
            String playlistId = loadedPlaylist.id;
            int flag = 0;
            // Each array resource id defaults to 0, so the caller must supply all four.
            int filesResId = intent.getIntExtra("com.garsatro.music.GusttavoLima.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.garsatro.music.GusttavoLima.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.garsatro.music.GusttavoLima.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.garsatro.music.GusttavoLima.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String extra_filename = intent.getStringExtra("com.garsatro.music.GusttavoLima.PlaylistManager.extra.FILENAME");
            // A null file name passes this check, so saving can still be requested; savePlaylist
            // then ends in ERROR_SAVING.
            if ((!"".equals(extra_filename)) && (intent.getBooleanExtra("com.garsatro.music.GusttavoLima.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
                flag = 1;
            }
            
            Playlist expandedPlaylist;
            if (this.cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylist.id);
                expandedPlaylist = null;
                return;
            } else if (loadedPlaylist != null)
            {
				Resources resources = getResources();
				if (resources != null)
				{
					this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
					if (this.expander != null)
					{
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// The loaded playlist's fields are copied so the built playlist keeps
						// them, and addTracks then appends the entries read from the arrays.
						this.expander.description = loadedPlaylist.description;
						this.expander.extension = loadedPlaylist.extension;
						this.expander.artwork = loadedPlaylist.artwork;
						this.expander.tracks = loadedPlaylist.tracks;
						expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
					} else {
						expandedPlaylist = null;
					}
				} else {
					expandedPlaylist = null;
				}
			} else {
				expandedPlaylist = null;
			}

			// Checked after building because a CANCEL can flag the expander during expansion; the
			// built playlist is then discarded and never stored.
			if (this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.garsatro.music.GusttavoLima.Audioplayer_1585517825_c6df0669ec.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory("android.intent.category.DEFAULT");
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra("com.garsatro.music.GusttavoLima.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
				// The save runs in the same handling, after the EXPANDED broadcast, so the status
				// moves on to SAVING and then SAVED or ERROR_SAVING.
				if (flag != 0) {
					savePlaylist(expandedPlaylist, extra_filename);
					return;
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		}
		// Reached when there is no current playlist to expand.
		setStatus(PlaylistStatus.ERROR_EXPANDING);
		broadcastError(null, null);
        return;
    }
    if ("com.garsatro.music.GusttavoLima.Audioplayer_1585517825_c6df0669ec.PlaylistManager.action.SAVE".equals(action))
    {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist the static field holds at this point, including one set through
        // setPlaylist.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.garsatro.music.GusttavoLima.PlaylistManager.extra.FILENAME"));
        return;
    }
    
    // Cancellation is handled in onStartCommand.
    if ("com.garsatro.music.GusttavoLima.Audioplayer_1585517825_c6df0669ec.PlaylistManager.action.CANCEL".equals(action)); 
}

@Override
public int onStartCommand(Intent intent, int flags, int startId)
{
    // onStartCommand runs on the main thread when the intent arrives, while intents for
    // onHandleIntent wait in a queue, so a cancel made here reaches work already in progress.
    if (intent != null
            && "com.garsatro.music.GusttavoLima.Audioplayer_1585517825_c6df0669ec.PlaylistManager.action.CANCEL".equals(intent.getAction()))
    {
        this.cancelled = true;
        if (this.loader != null) {
        	this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null) {
			this.expander.cancel();
		}
        stopSelf();
    }
    // The CANCEL intent is still queued by the superclass; onHandleIntent takes no action for it.
    return super.onStartCommand(intent, flags, startId);
}
}
