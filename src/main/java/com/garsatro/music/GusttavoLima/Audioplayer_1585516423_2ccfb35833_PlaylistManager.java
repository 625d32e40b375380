/*
 * Runs playlist load, expand and save jobs as an IntentService: each queued intent is handled on
 * the worker thread in onHandleIntent, which dispatches on its action and reports the outcome
 * through LocalBroadcastManager with one of the *_BROADCAST_ACTION actions. Progress is kept as a
 * PlaylistStatus written both to a volatile field, used for the STATUS extra of broadcasts, and to
 * shared preferences, so the static readStatus helpers can query it from other components. The
 * static currentPlaylist is the state shared between jobs: a successful load or expansion replaces
 * it, and expand and save read it, so they need a playlist set first. Cancellation arrives through
 * onStartCommand and is checked by the worker after each step.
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

public class Audioplayer_1585516423_2ccfb35833_PlaylistManager extends IntentService
{
    /**
     * Each action string is the getPrefix value plus a suffix, so LOAD_ACTION ends in
     * "action.LOAD"; getPrefix is a static method, so it can be called here while the class
     * initialises.
     */
    public static final String PLAYLIST_SAVED_BROADCAST_ACTION = getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_LOADED_BROADCAST_ACTION = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR_BROADCAST_ACTION = getPrefix() + "broadcast.ERROR";
    public static final String LOAD_ACTION = getPrefix() + "action.LOAD";
    public static final String EXPAND_ACTION = getPrefix() + "action.EXPAND";
    public static final String SAVE_ACTION = getPrefix() + "action.SAVE";
    public static final String CANCEL_ACTION = getPrefix() + "action.CANCEL";
    public static final String FILENAME_EXTRA = "com.garsatro.music.GusttavoLima.PlaylistManager.extra.FILENAME";
    public static final String PLAYLIST_ID_EXTRA = "com.garsatro.music.GusttavoLima.PlaylistManager.extra.PLAYLIST_ID";
    public static final String MAX_AGE_EXTRA = "com.garsatro.music.GusttavoLima.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String FILES_RES_ID_EXTRA = "com.garsatro.music.GusttavoLima.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA = "com.garsatro.music.GusttavoLima.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.garsatro.music.GusttavoLima.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA = "com.garsatro.music.GusttavoLima.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.garsatro.music.GusttavoLima.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String STATUS_EXTRA = "com.garsatro.music.GusttavoLima.PlaylistManager.extra.STATUS";
    
    /**
     * Name of the shared preferences file that holds only the last status, under the STATUS_PREF
     * key.
     */
    protected static final String STATUS_PREF_NAME = "com.garsatro.music.GusttavoLima.Audioplayer_1585516423_2ccfb35833.PlaylistManager";
    protected static final String STATUS_PREF = "STATUS";
    
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by onStartCommand on the main thread and read by the worker thread, so it is volatile to
     * make the change visible there.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives a single service instance and is shared with any caller of
     * getCurrentPlaylist in the process.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy cancel these from the main thread while the
     * worker creates and uses them.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    public Audioplayer_1585516423_2ccfb35833_PlaylistManager()
    {
        super("Audioplayer_1585516423_2ccfb35833_PlaylistManager");
    }


    /**
     * A max age of 0 makes loadPlaylist skip its age check, so a saved playlist is accepted
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(LOAD_ACTION, null, context, Audioplayer_1585516423_2ccfb35833_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_EXTRA, 0l);
        
        return intent;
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
        // While SAVING the loader is writing a file, so it is not marked cancelled; a running or
        // pending load or expansion is stopped when the service is torn down.
        if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending()))
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
            this.expander.cancel();
        super.onDestroy();
    }



    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = Audioplayer_1585516423_2ccfb35833_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = Audioplayer_1585516423_2ccfb35833_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Returns UNKNOWN when nothing is stored. A stored string that is not a PlaylistStatus name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus rv = PlaylistStatus.UNKNOWN;
        
        SharedPreferences settings = context.getSharedPreferences(STATUS_PREF_NAME, 0);
        if(settings != null && settings.contains(STATUS_PREF))
            rv = PlaylistStatus.valueOf(settings.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        
        return rv;
    }
    
    private void putStatus(String key, PlaylistStatus value)
    {
        SharedPreferences settings = getSharedPreferences(STATUS_PREF_NAME, 0);
        if(settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }
    
    /**
     * Keeps the field, read by the broadcast helpers, and the stored value, read by readStatus, in
     * step.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatus(STATUS_PREF, status);
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    

    


    /**
     * Success ends at SAVED with a saved broadcast; a null playlist, a null or empty filename or
     * an IOException ends at ERROR_SAVING with an error broadcast whose filename extra is left out
     * when null.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            
            // Kept in this.loader so a cancel request can reach it while it writes.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if(this.loader != null)
            {
                try
                {
                    this.loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();

            if(LOAD_ACTION.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // defaults to one day
                long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, 86400000L);
                Playlist playlist = null;
                
                if(filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAge);
                    // Whichever of the three cancel flags was raised, any loaded playlist is
                    // dropped and CANCELLED_LOADING is reported instead.
                    if(this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        // The not-loaded broadcast carries the current status: STALE, NOT_FOUND or
                        // ERROR_LOADING from loadPlaylist, or still LOADING when the loader was
                        // cancelled or failed without throwing.
                        if(playlist != null)
                            broadcastLoaded(playlist, filename);
                        else
                            broadcastNotLoaded(playlist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if(EXPAND_ACTION.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist originalPlaylist = Audioplayer_1585516423_2ccfb35833_PlaylistManager.getCurrentPlaylist();

                if(originalPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Saved before expanding because broadcastExpanded replaces currentPlaylist, and
                // the error broadcasts must still name the playlist that was expanded.
                String originalPlaylistId = originalPlaylist.id;
                
                // A missing extra gives 0, and getStringArray(0) throws
                // Resources.NotFoundException, which is not caught here.
                int resId_files = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                int resId_titles = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                int resId_descs = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                int resId_types = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Saving needs the extra set and a non-empty filename; a null filename passes this
                // test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                if(this.cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                }
                else if(originalPlaylist != null)
                {
                    Resources resources = getResources();
                    if(resources != null)
                    {
                        this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);

                        if(this.expander != null)
                        {
                            String [] fileUrls = resources.getStringArray(resId_files);
                            String [] titles = resources.getStringArray(resId_titles);
                            String [] descs = resources.getStringArray(resId_descs);
                            String [] types = resources.getStringArray(resId_types);

                            // The expander is built from the id and title only, so the rest of the
                            // metadata is copied over to keep it in the expanded playlist.
                            this.expander.description = originalPlaylist.description;
                            this.expander.website = originalPlaylist.website;
                            this.expander.author = originalPlaylist.author;
                            this.expander.copyright = originalPlaylist.copyright;
                            
                            playlist = this.expander.addTracks(fileUrls, titles, descs, types).build();
                        }
                    }
                }

                // A cancel takes precedence over a built playlist, which is then discarded.
                if(this.expander != null && this.expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
                else if(playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first, then the broadcast sets currentPlaylist, then
                    // the same expanded playlist is written when a save was asked for.
                    AudioService.onPlaylistExpanded(playlist);
                    
                    if(playlist != null)
                        broadcastExpanded(playlist, originalPlaylistId);

                    if(saveAfterExpanding)
                        savePlaylist(playlist, filename);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            }
            else if(SAVE_ACTION.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; with none set, savePlaylist ends at
                // ERROR_SAVING.
                savePlaylist(Audioplayer_1585516423_2ccfb35833_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(FILENAME_EXTRA));
            }
            else if(CANCEL_ACTION.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the running job at once instead of waiting behind it in the IntentService queue.
        if(intent != null && CANCEL_ACTION.equals(intent.getAction()))
        {
            this.cancelled = true;
            if(this.loader != null)
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(this.expander != null)
                this.expander.cancel();
            stopSelf();
        }
        
        // The cancel intent is still queued through super, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    private void broadcastSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audioplayer_1585516423_2ccfb35833_PlaylistManager.FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastLoaded(Playlist playlist, String filename)
    {
        if(playlist != null)
        {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending so receivers that call getCurrentPlaylist get
            // the loaded playlist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastNotLoaded(Playlist playlist, String filename)
    {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(STATUS_EXTRA, this.status.name());
            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastExpanded(Playlist playlist, String originalPlaylistId)
    {
        if(playlist != null)
        {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Filename and playlist id extras are added only when non-null; the status extra lets
     * receivers tell which job failed and how.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS_EXTRA, this.status.name());
        if(filename != null)
            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
        if(playlistId != null)
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist rv = null;

        this.loader = new Playlist.PlaylistLoader();
        if(this.loader != null)
        {
            try
            {
                // Taken before loading, so the time spent loading is not counted in the age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled or failed load returns null and leaves the status at LOADING.
                if(!this.loader.isCancelled() && !this.loader.hasFailed())
                {
                    long age = now - this.loader.timestamp;
                    // With maxAge 86400000 and a timestamp 90000000 ms before now, age 90000000
                    // exceeds it, so the result is STALE and null; a timestamp after now gives a
                    // negative age and is also STALE; maxAge 0 or below skips the check.
                    if(maxAge > 0 && (age < 0 || age > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return rv;
                    }
                    rv = this.loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(rv);
                }
            }
            catch(FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
                return rv;
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return rv;
            }
        }

        return rv;
    }

    public static String getPrefix() {
        return "com.garsatro.music.GusttavoLima.Audioplayer_1585516423_2ccfb35833.PlaylistManager.";
    }

}
