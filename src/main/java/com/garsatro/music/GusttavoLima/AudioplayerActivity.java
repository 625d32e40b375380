/*
 * Screen that lists the tracks of one playlist and drives the audio cache and playback services.
 * onCreate registers two local receivers and asks the playlist manager to load the saved playlist.
 * If none exists, the not-loaded broadcast makes the screen request an expansion from resource
 * arrays, and a loaded or expanded broadcast fills the list. Between onStart and onStop the screen
 * is bound to AudioCacheService and keeps its callback in cache; every cache action and the choice
 * of source check it for null. Taps reach playTrack, requestTrackInfo or the cache through
 * TrackHolder, and the overridable hooks let a subclass point at another playlist manager.
 */
package com.garsatro.music.GusttavoLima;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Player screen: shows the playlist of its playlist manager and plays its tracks through
 * AudioService. Each track can be looked up for its info, downloaded into the audio cache,
 * its download cancelled, or deleted from the cache.
 * Subclasses name their own playlist manager and inner classes through the hooks below.
 */
public class AudioplayerActivity extends Activity
{
    /**
     * Extra of the playlist manager intents: the name of the playlist file.
     */
    static final String EXTRA_PLAYLIST_FILENAME = "com.garsatro.music.GusttavoLima.PlaylistManager.extra.FILENAME";
    /**
     * Track type of a playlist link, which is downloaded and parsed before it plays.
     */
    static final String TRACK_TYPE_PLAYLIST = "playlist";
    /**
     * How long a track info lookup may take before the info dialog shows without it.
     */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;

    /**
     * Message of the last playlist link that could not play.
     */
    String errorMessage;
    /**
     * Track info shown in dialog 2.
     */
    String infoTitle;
    /**
     * These fields are read only by updateTrackInfo, and a null or empty one leaves its line out.
     */
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoYear;
    String infoComment;
    /**
     * The bitrate is shown only when it is above 0.
     */
    int infoBitrate;
    String infoUrl;
    String infoDescription;
    /**
     * True once the info fields are filled for dialog 2.
     */
    boolean trackInfoReady;
    /**
     * The text of dialog 2, made from the info fields by updateTrackInfo.
     */
    String trackInfoText = "";

    /**
     * The handler is created with the activity on the main thread, so the posted timeouts and
     * failures run there.
     */
    private final Handler handler = new Handler();
    private final List<AudioItem> tracks = new ArrayList<>();
    private TrackAdapter adapter;
    private TextView statusView;
    private AudioCacheCallback cache;
    private final CacheConnection cacheConnection = new CacheConnection();
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();
    private final CacheReceiver cacheReceiver = new CacheReceiver();
    /**
     * Marks the one pending lookup. The answer lambdas compare against this reference, and null
     * means no request is pending.
     */
    private ResultListener trackInfoListener;
    /**
     * Kept so the timeout can be removed when the request ends.
     */
    private Runnable trackInfoTimeout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        statusView = (TextView) findViewById(R.id.status);
        RecyclerView trackList = (RecyclerView) findViewById(R.id.tracks);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        adapter = new TrackAdapter();
        trackList.setAdapter(adapter);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // Playlist actions are the manager's prefix plus a fixed suffix, so a subclass with
        // another prefix hears only its own manager.
        String prefix = getActionPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);
        // Cache actions carry no prefix, so every screen registered for them shows a cache result,
        // whichever screen queued the work.
        filter = new IntentFilter(AudioCacheService.ACTION_DOWNLOADED);
        filter.addAction(AudioCacheService.ACTION_ALREADY_IN_CACHE);
        filter.addAction(AudioCacheService.ACTION_DELETED);
        filter.addAction(AudioCacheService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(cacheReceiver, filter);

        // Load the saved playlist; PLAYLIST_NOT_LOADED makes it from the resource arrays
        startService(createLoadIntent(getPlaylistFileName()));
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Binding in onStart and unbinding in onStop keeps the cache only while the screen is
        // visible. BIND_AUTO_CREATE starts the service when needed.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop()
    {
        unbindService(cacheConnection);
        // onServiceDisconnected is not called on unbind, so cache is cleared here to keep later
        // clicks off a released binding.
        cache = null;
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        // Removes a pending timeout so it cannot run after the screen is gone.
        finishTrackInfoRequest();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheReceiver);
        super.onDestroy();
    }

    /**
     * Name of this screen's playlist file in the app's private files.
     */
    final String getPlaylistFileName()
    {
        // A subclass named, for example, ClassicsActivity uses ClassicsActivity.playlist, and its
        // cache index is ClassicsActivity.cache, so two screens never share files.
        return getClass().getSimpleName() + ".playlist";
    }

    /**
     * Hook: the intent that loads a playlist file through this screen's playlist manager.
     */
    Intent createLoadIntent(String fileName)
    {
        // A subclass overrides this hook together with getActionPrefix and the playlist getter and
        // setter, so that all of them name the same manager.
        return AudioplayerPlaylistManager.createLoadIntent(this, fileName);
    }

    /**
     * Hook: the prefix of the action and broadcast names of this screen's playlist manager.
     */
    String getActionPrefix()
    {
        return AudioplayerPlaylistManager.getPrefsPrefix();
    }

    /**
     * Hook: the current playlist of this screen's playlist manager.
     */
    Playlist getCurrentPlaylist()
    {
        return AudioplayerPlaylistManager.getCurrentPlaylist();
    }

    /**
     * Hook: set the current playlist of this screen's playlist manager.
     */
    void setCurrentPlaylist(Playlist playlist)
    {
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Factory for the callback of a playlist link download.
     */
    Downloader.PlaylistCallback createPlaylistCallback(AudioItem track)
    {
        return new AudioplayerActivity$16(this, track);
    }

    /**
     * Factory for the listener of a track info lookup.
     */
    ResultListener createTrackInfoListener(AudioItem track)
    {
        return new AudioplayerActivity$17(this, track);
    }

    /**
     * Factory for what runs when a track info lookup gives no answer in time.
     */
    Runnable createTrackInfoTimeout(AudioItem track)
    {
        return new AudioplayerActivity$18(this, track);
    }

    /**
     * Factory for what runs when a track info lookup cannot run.
     */
    Runnable createTrackInfoFailure()
    {
        return new AudioplayerActivity$19(this);
    }

    /**
     * Show a playlist's tracks.
     */
    final void showPlaylist(Playlist playlist)
    {
        // A null playlist, or one without tracks, clears the list and keeps the old title.
        tracks.clear();
        if ((playlist != null) && (playlist.tracks != null)) {
            tracks.addAll(playlist.tracks);
            setTitle(playlist.title);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Ask this screen's playlist manager to expand a sparse playlist from the resource arrays
     * and save it.
     */
    final void expandPlaylist()
    {
        // A sparse playlist with only an id and a title is made current before the request is
        // sent.
        Playlist sparse = new Playlist();
        sparse.id = getPlaylistFileName();
        sparse.title = getString(R.string.app_name);
        setCurrentPlaylist(sparse);
        // The copy keeps the load intent's target and extras, and only its action is replaced by
        // EXPAND.
        Intent intent = new Intent(createLoadIntent(getPlaylistFileName()));
        intent.setAction(getActionPrefix() + "action.EXPAND");
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        // Asks the manager to save the expanded playlist to the file that the load intent reads.
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    /**
     * Play a track: a playlist link is downloaded first, a cached track plays from the cache,
     * any other from its URL.
     */
    final void playTrack(AudioItem track)
    {
        if (TRACK_TYPE_PLAYLIST.equals(track.type)) {
            // Cleared first, so handleDownloadResult shows only a message set for this download.
            errorMessage = null;
            Downloader.download(track.url, createPlaylistCallback(track));
        } else {
            play(track, getSource(track));
        }
    }

    /**
     * Where a track's data is read: its cached file when it is cached, else its URL.
     */
    private String getSource(AudioItem track)
    {
        // Before binding or after onStop, cache is null and the track streams from its URL even if
        // it is cached.
        if ((cache != null) && cache.isCached(track.url)) {
            return cache.getCachedPath(track.url);
        }
        return track.url;
    }

    /**
     * Start AudioService on a track of the playlist.
     */
    private void play(AudioItem track, String source)
    {
        Intent intent = new Intent(this, AudioService.class);
        intent.setAction(AudioService.ACTION_PLAY);
        // indexOf gives -1 for a track that is not in the list. The service then plays EXTRA_URL,
        // which this method always puts.
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, tracks.indexOf(track));
        intent.putExtra(AudioService.EXTRA_URL, source);
        startService(intent);
        statusView.setText(getString(R.string.playing, track.title));
    }

    /**
     * A playlist link was downloaded: play its first entry, or show why nothing can play.
     */
    void handleDownloadResult(AudioItem track, DownloadResult result)
    {
        // Only the first entry of the downloaded playlist plays, shown under the link track's
        // title and index.
        if ((result != null) && !result.entries.isEmpty()) {
            play(track, result.entries.get(0));
        } else if (errorMessage != null) {
            statusView.setText(errorMessage);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Look up a track's info: dialog 3 shows until the answer fills dialog 2.
     */
    final void requestTrackInfo(AudioItem track)
    {
        // Any earlier request is ended first, so its late answer or timeout cannot touch this one.
        finishTrackInfoRequest();
        trackInfoReady = false;
        // Dialog 3 is the indeterminate progress dialog built in onCreateDialog.
        showDialog(3);
        final ResultListener listener = createTrackInfoListener(track);
        trackInfoListener = listener;
        trackInfoTimeout = createTrackInfoTimeout(track);
        // The lookup reads the same source that playback would use, which is the cached file when
        // there is one.
        boolean started = TrackInfo.lookup(track, getSource(track), info -> {
            // An answer after the timeout or for an older request is dropped
            if (trackInfoListener == listener) {
                listener.onResult(info);
            }
        }, () -> {
            // The failure path checks identity too. It ends the request before running the failure
            // action, so the timeout cannot fire as well.
            if (trackInfoListener == listener) {
                finishTrackInfoRequest();
                createTrackInfoFailure().run();
            }
        }, handler);
        if (started) {
            // The timeout is armed only when the lookup started. Unless the request ends first, it
            // runs 10000 ms later.
            handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
        } else {
            finishTrackInfoRequest();
            // Posted rather than run directly, so the failure action runs after requestTrackInfo
            // has returned and dialog 3 is showing.
            handler.post(createTrackInfoFailure());
        }
    }

    /**
     * End the pending track info request: its timeout and a later answer are dropped.
     */
    void finishTrackInfoRequest()
    {
        if (trackInfoTimeout != null) {
            handler.removeCallbacks(trackInfoTimeout);
        }
        trackInfoTimeout = null;
        // Nulling the listener is what makes any pending answer or failure lambda drop its result.
        trackInfoListener = null;
    }

    /**
     * Make the text of dialog 2 from the info fields that are set.
     */
    void updateTrackInfo()
    {
        StringBuilder text = new StringBuilder();
        appendInfo(text, R.string.info_title, infoTitle);
        appendInfo(text, R.string.info_artist, infoArtist);
        appendInfo(text, R.string.info_album, infoAlbum);
        appendInfo(text, R.string.info_genre, infoGenre);
        appendInfo(text, R.string.info_year, infoYear);
        appendInfo(text, R.string.info_comment, infoComment);
        // A bitrate of 0 means none was found and is left out like an empty field.
        appendInfo(text, R.string.info_bitrate, (infoBitrate > 0) ? String.valueOf(infoBitrate) : null);
        appendInfo(text, R.string.info_description, infoDescription);
        appendInfo(text, R.string.info_url, infoUrl);
        // For example, with only the title and url set, the text has two lines, title first and
        // url last. Each line is the label, a colon, a space, the value and a newline.
        trackInfoText = text.toString();
    }

    private void appendInfo(StringBuilder text, int labelId, String value)
    {
        // Null and empty values are both skipped, so no label ever appears without a value.
        if ((value != null) && (value.length() > 0)) {
            text.append(getString(labelId)).append(": ").append(value).append('\n');
        }
    }

    /**
     * Drop the dialog 2 made for an earlier track, so that it is made again with the new info.
     */
    void prepareTrackInfoDialog()
    {
        // The activity keeps dialog 2 by id after building it once, so without this removal
        // showDialog(2) would show the previous track's text.
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id == 2) {
            // The message is fixed when the dialog is built, which is why prepareTrackInfoDialog
            // removes it between tracks.
            return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info)
                .setMessage(trackInfoText)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            // Indeterminate, since the lookup reports no progress.
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Receives the playlist manager's broadcasts.
     */
    final class PlaylistReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String prefix = getActionPrefix();
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // The playlist was not loaded because no saved one exists, so this screen asks for
                // one to be expanded from its resources.
                expandPlaylist();
            } else if ((prefix + "broadcast.ERROR").equals(action)) {
                statusView.setText(getString(R.string.playlist_error,
                    intent.getStringExtra("com.garsatro.music.GusttavoLima.PlaylistManager.extra.STATUS")));
            } else {
                // LOADED and EXPANDED both land here. The playlist comes from the manager's static
                // current playlist, not from the intent.
                showPlaylist(getCurrentPlaylist());
            }
        }
    }

    /**
     * Receives the audio cache's broadcasts and shows what happened to a track.
     */
    final class CacheReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The key is the source URI that the cache work concerned, and it is shown in the
            // messages.
            String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (AudioCacheService.ACTION_ERROR.equals(action)) {
                // The message travels in EXTRA_ERROR_MESSAGE or, from a download, in EXTRA_FILE
                String message = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                if (message == null) {
                    message = intent.getStringExtra(AudioCacheService.EXTRA_FILE);
                }
                // An error with no message leaves the status line as it was.
                if ((message != null) && (message.length() > 0)) {
                    statusView.setText(message);
                }
            } else if (AudioCacheService.ACTION_DELETED.equals(action)) {
                statusView.setText(getString(R.string.deleted, key));
            } else {
                // DOWNLOADED and ALREADY_IN_CACHE both show the downloaded message.
                statusView.setText(getString(R.string.downloaded, key));
            }
        }
    }

    /**
     * Keeps the bound audio cache.
     */
    final class CacheConnection implements ServiceConnection
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is cast to LocalBinder and its service to AudioCacheCallback, so any
            // other binder throws ClassCastException.
            cache = (AudioCacheCallback) ((LocalBinder<?>) service).getService();
            // Each screen keeps the cache index of its own playlist
            cache.setCurrentFile(AudioplayerActivity.this.getClass().getSimpleName() + ".cache");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Called when the service's process dies, not on unbindService.
            cache = null;
        }
    }

    /**
     * One cell of the track grid.
     */
    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        final TextView title;
        final TextView description;
        AudioItem track;

        TrackHolder(View view)
        {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
            // The whole cell and its four buttons share this listener, and onClick tells them
            // apart by view id.
            view.setOnClickListener(this);
            view.findViewById(R.id.info).setOnClickListener(this);
            view.findViewById(R.id.download).setOnClickListener(this);
            view.findViewById(R.id.cancel).setOnClickListener(this);
            view.findViewById(R.id.delete).setOnClickListener(this);
        }

        @Override
        public void onClick(View view)
        {
            int id = view.getId();
            if (id == R.id.info) {
                requestTrackInfo(track);
            } else if (id == R.id.download) {
                // Cache clicks made while the screen is unbound are ignored.
                if (cache != null) {
                    cache.queueDownload(track.url);
                }
            } else if (id == R.id.cancel) {
                if (cache != null) {
                    cache.cancelDownload(track.url);
                }
            } else if (id == R.id.delete) {
                if (cache != null) {
                    cache.deleteFromCache(track.url);
                }
            } else {
                // Any other id, which is the cell itself, plays the track.
                playTrack(track);
            }
        }
    }

    /**
     * Shows the tracks of the playlist.
     */
    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder>
    {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position)
        {
            // Holders are reused, so the track is set again on every bind, and onClick always acts
            // on the track now shown.
            holder.track = tracks.get(position);
            holder.title.setText(holder.track.title);
            holder.description.setText(holder.track.description);
        }

        @Override
        public int getItemCount()
        {
            return tracks.size();
        }
    }
}
