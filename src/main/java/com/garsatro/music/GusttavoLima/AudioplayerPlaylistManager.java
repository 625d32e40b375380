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

/** Android Service that loads, expands and saves playlists. */
public class AudioplayerPlaylistManager extends IntentService {

	// sends broadcasts to receivers inside the app
	private LocalBroadcastManager broadcaster;

	/** intent action : load a file containing a playlist */
	static final String ACTION_LOAD = "com.garsatro.music.GusttavoLima.Audioplayer_1585516719_0ada30d92d.PlaylistManager.action.LOAD";

	/** intent action : expand a sparse playlist */
	static final String ACTION_EXPAND = "com.garsatro.music.GusttavoLima.Audioplayer_1585516719_0ada30d92d.PlaylistManager.action.EXPAND";

	/** intent action : save a playlist to a file */
	static final String ACTION_SAVE = "com.garsatro.music.GusttavoLima.Audioplayer_1585516719_0ada30d92d.PlaylistManager.action.SAVE";

	/** intent action : cancel any loading or expanding */
	static final String ACTION_CANCEL = "com.garsatro.music.GusttavoLima.Audioplayer_1585516719_0ada30d92d.PlaylistManager.action.CANCEL";

	/** extra across all action intents : the name of the file to load or save */
	private static final String EXTRA_FILENAME = "com.garsatro.music.GusttavoLima.PlaylistManager.extra.FILENAME";

	/** extra for ACTION_LOAD : the max age in millisecs of a cached playlist */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.garsatro.music.GusttavoLima.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** extra for ACTION_EXPAND : the resource id of a file names array */
	static final String EXTRA_FILES_RES_ID = "com.garsatro.music.GusttavoLima.PlaylistManager.extra.FILES_RES_ID";

	/** extra for ACTION_EXPAND : the resource id of a track titles array */
	static final String EXTRA_TITLES_RES_ID = "com.garsatro.music.GusttavoLima.PlaylistManager.extra.TITLES_RES_ID";

	/** extra for ACTION_EXPAND : the resource id of a track descriptions array */
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garsatro.music.GusttavoLima.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** extra for ACTION_EXPAND : the resource id of a track types array */
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.garsatro.music.GusttavoLima.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** extra for broadcast intents : the ID of the Playlist */
	static final String EXTRA_PLAYLIST_ID = "com.garsatro.music.GusttavoLima.PlaylistManager.extra.PLAYLIST_ID";

	/** extra for ACTION_EXPAND : whether or not to save after expanding */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garsatro.music.GusttavoLima.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** extra for error and not-loaded broadcast intents : the status of a Playlist */
	static final String EXTRA_STATUS = "com.garsatro.music.GusttavoLima.PlaylistManager.extra.STATUS";

	/** name of a broadcast message that the Playlist has been loaded */
	public final static String BROADCAST_PLAYLIST_LOADED = "com.garsatro.music.GusttavoLima.Audioplayer_1585516719_0ada30d92d.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/** name of a broadcast message that the Playlist has been expanded */
	public final static String BROADCAST_PLAYLIST_EXPANDED = "com.garsatro.music.GusttavoLima.Audioplayer_1585516719_0ada30d92d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/** name of a broadcast message that the Playlist has been saved */
	public final static String BROADCAST_PLAYLIST_SAVED = "com.garsatro.music.GusttavoLima.Audioplayer_1585516719_0ada30d92d.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/** name of a broadcast message that the Playlist was not loaded */
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.garsatro.music.GusttavoLima.Audioplayer_1585516719_0ada30d92d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/** name of a broadcast message that there was an error */
	public final static String BROADCAST_ERROR = "com.garsatro.music.GusttavoLima.Audioplayer_1585516719_0ada30d92d.PlaylistManager.broadcast.ERROR";

	/** name of the SharedPreferences file */
	private static final String PREFS_NAME = "com.garsatro.music.GusttavoLima.Audioplayer_1585516719_0ada30d92d.PlaylistManager";

	/** Return the prefix of this service's action and broadcast names. */
	public static String getPrefsPrefix() {
		return "com.garsatro.music.GusttavoLima.Audioplayer_1585516719_0ada30d92d.PlaylistManager.";
	}

	/** key to the STATUS pref : a message describing the Playlist status */
	static final String PREF_STATUS = "STATUS";

	/** current status of the Playlist */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** currently loaded Playlist */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
	 * IntentService worker thread. A cancel set on one thread must be visible to the other.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * Create a new PlaylistManager.
	 */
	public AudioplayerPlaylistManager() {
		super("Audioplayer_1585516719_0ada30d92d_PlaylistManager");
	} // end ctor

	/**
	 * Create an Intent to use with startService that loads a Playlist.
	 *
	 * @param context
	 *              The current context.
	 *
	 * @param filename
	 *              The name of the file to load from.
	 *
	 * @return
	 *              The Intent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// A max age of 0 turns off the staleness check, so a load started from this intent accepts
		// a file of any age.
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				AudioplayerPlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return loadIntent;
	} // end createLoadIntent()

	/**
	 * Set the status of the Playlist and persist it to preferences.
	 *
	 * @param status
	 *            The PlaylistStatus value to set.
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field is set before persisting, so broadcastError sees the new status even when it
		// runs right after.
		this.status = status;
		persistStatus(PREF_STATUS, status);
	} // end setStatus()

	/**
	 * Persist a status value to preferences, if possible.
	 *
	 * @param key
	 *            The key to use for the preference.
	 *
	 * @param status
	 *            The value to store.
	 */
	private void persistStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() blocks until the write completes. This keeps readStatus in other
				// components in step with the worker's last setStatus.
				editor.commit();
			} // end if
		} // end if
	} // end persistStatus()

	/**
	 * Read the persisted status of the Playlist.
	 *
	 * @param context
	 *            The current context.
	 *
	 * @return
	 *            The persisted status, or UNKNOWN if none was stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// The persisted value outlives the service, so readStatus still returns the last status
		// stored by an earlier instance.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				final String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN
						.name());
				status = PlaylistStatus.valueOf(statusName);
			} // end if
		} // end if

		return status;
	} // end readStatus

	/**
	 * Indicate whether the current Playlist is loading.
	 *
	 * @param context
	 *            The current context.
	 *
	 * @return
	 *            True if the Playlist is loading, false otherwise.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, since an expand may end with
		// a save.
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		} // end if

		return false;
	} // end isLoading()

	/**
	 * Indicate whether the current Playlist is saving.
	 *
	 * @param context
	 *            The current context.
	 *
	 * @return
	 *            True if the Playlist is saving, false otherwise.
	 */
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		} // end if

		return false;
	} // end isSaving()

	/**
	 * Indicate whether the current Playlist is expanding.
	 *
	 * @param context
	 *            The current context.
	 *
	 * @return
	 *            True if the Playlist is expanding, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			return true;
		} // end if

		return false;
	} // end isExpanding()

	/**
	 * Return the currently loaded Playlist.
	 *
	 * @return
	 *              The currently loaded Playlist, may be null if no Playlist has been loaded.
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so the playlist survives between service instances. IntentService stops itself
		// once its queue is empty.
		return currentPlaylist;
	} // end getCurrentPlaylist()

	/**
	 * Set the current playlist.
	 *
	 * @param playlist
	 *            The Playlist to store.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	} // end setCurrentPlaylist()

	/**
	 * Load a Playlist from disk.
	 *
	 * @param filename
	 *            The name of the Playlist file.
	 *
	 * @param maxAgeDeltaMillisecs
	 *            Maximum age of the playlist contents in milliseconds since the current time; zero or less means ignore age.
	 *
	 * @return
	 *            The Playlist or null if there was an error or the loader was canceled.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeDeltaMillisecs) {
		Playlist playlist = null;

		// Kept in a field so onStartCommand and onDestroy can mark it cancelled while read() is
		// running.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is sampled before read(), so the age is measured from the request, not
				// from when reading finished.
				final long currentTimeMillisecs = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long ageMillisecs = currentTimeMillisecs
							- loader.timestamp;

					// Example: with a max age of 86400000 and a file stamped 90000000 ms ago, the
					// result is STALE and null is returned. A timestamp in the future gives a
					// negative age and also counts as stale. A max age of 0 or less skips both
					// checks, so the result is always FRESH.
					if (maxAgeDeltaMillisecs > 0
							&& (ageMillisecs < 0 || ageMillisecs > maxAgeDeltaMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// If the loader was cancelled or failed without throwing, no status is set
						// here and null is returned. The caller then checks for cancellation.
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (final FileNotFoundException ex) {
				// FileNotFoundException is an IOException, so it must be caught first. Otherwise a
				// missing file would be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	} // end loadPlaylist()

	/**
	 * Set up the broadcast manager.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);

	} // end onCreate()

	/**
	 * Clean up.
	 */
	@Override
	public void onDestroy() {
		// While SAVING, the loader field holds the writer created in savePlaylist, so it is left
		// alone and the write can finish.
		if (status != PlaylistStatus.SAVING) {
			// ensure that any in-progress loading gets stopped
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			} // end if
		} // end if

		// ensure that any in-progress expanding gets stopped
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		} // end if

		super.onDestroy();
	} // end onDestroy()

	/**
	 * Handle each queued Intent command.
	 *
	 * @param intent
	 *            The command to process, may be null.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so isLoading reports true
				// briefly even for a request that then fails.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 hours. It applies only when the intent lacks the extra;
				// createLoadIntent always sets 0.
				final long maxAgeDeltaMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				// A null or empty filename gives ERROR_LOADING. When it is null, the error
				// broadcast carries no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

					return;
				} // end if

				// load the Playlist
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeDeltaMillisecs);

				// shortcut if we were canceled
				if (cancelled == true || (loader != null && loader.isCancelled() == true)
						|| (this.expander != null && this.expander.isCancelled() == true)) {
					// Cancellation wins over a successful load: the result is dropped and
					// currentPlaylist is left unchanged. cancelled is only ever set to true, so
					// once a cancel arrives, every later LOAD on this service instance ends here.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

					return;
				} // end if

				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// currentPlaylist is set before broadcasting, so receivers that call
						// getCurrentPlaylist() get the new one.
						currentPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					} // end if
				} else {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING if
					// the loader stopped without throwing.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				} // end if
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND works on whatever the last LOAD left in currentPlaylist. With none,
				// ERROR_EXPANDING is broadcast without a playlist id.
				Playlist loadedPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;

				if (loadedPlaylist != null) {

					final String playlistId = loadedPlaylist.id;

					// Callers must supply all four ids. The default 0 names no resource, and
					// getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then reports ERROR_SAVING.
					final boolean shouldSaveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// expand the Playlist
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);

						expandedPlaylist = null;
						return;
					} else if (loadedPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Title, description, category, author and image come from the loaded
							// playlist. Tracks come only from the resource arrays.
							expander =
									new Playlist.PlaylistExpander(loadedPlaylist.id,
											loadedPlaylist.title);
							if (expander != null) {
								final String[] files =
										resources.getStringArray(filesResId);
								final String[] titles =
										resources.getStringArray(titlesResId);
								final String[] descriptions =
										resources.getStringArray(descriptionsResId);
								final String[] trackTypeNames =
										resources.getStringArray(trackTypesResId);

								expander.description = loadedPlaylist.description;
								expander.category = loadedPlaylist.category;
								expander.author = loadedPlaylist.author;
								expander.artwork = loadedPlaylist.artwork;
								expandedPlaylist =
										expander.addTracks(files, titles, descriptions, trackTypeNames)
												.build();
							} // end if
						} // end if
					} // end if

					// shortcut if we were canceled
					if (expander != null && expander.isCancelled() == true) {
						// A cancel that arrives while the playlist is being built ends here, and
						// EXPANDED is never set.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

						return;
					} // end if

					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// This replaces the sparse playlist, so a later ACTION_SAVE writes the
							// expanded one.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						} // end if

						// optionally save the expanded Playlist
						if (shouldSaveAfterExpanding) {
							// The save runs after the EXPANDED broadcast, so the final status
							// becomes SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						} // end if
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} // end if
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} // end if
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist or missing filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			} // end if
		} // end if
	} // end onHandleIntent()

	/**
	 * Cancel any processing as soon as a cancel command arrives, before it is queued.
	 *
	 * @param intent
	 *            The command to process which may be null.
	 *
	 * @param flags
	 *            Additional data about the request.
	 *
	 * @param startId
	 *            A unique integer representing this specific request to start.
	 *
	 * @return
	 *            The result of the superclass.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// immediately cancel any processing that may be underway
		if (intent != null) {
			// onStartCommand runs on the main thread before the intent is queued, so a CANCEL
			// takes effect while the worker is still busy with an earlier LOAD or EXPAND. The
			// CANCEL intent itself later reaches onHandleIntent, where it does nothing.
			final String intentAction = intent.getAction();

			if (ACTION_CANCEL.equals(intentAction)) {
				cancelled = true;

				// ensure that any in-progress loading gets stopped
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				} // end if

				// ensure that any in-progress expanding gets stopped
				if (expander != null) {
					expander.cancel();
				} // end if

				// immediately die
				stopSelf();
			} // end if
		} // end if

		// The superclass queues every intent for onHandleIntent, CANCEL included.
		return super.onStartCommand(intent, flags, startId);
	} // end onStartCommand()

	/**
	 * Save a playlist to a file.
	 *
	 * @param playlist
	 *            The Playlist to save.
	 *
	 * @param filename
	 *            The file to save to.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// The filename goes in the filename slot and null in the playlist id slot.
			broadcastError(filename, null);

			return;
		} // end if

		setStatus(PlaylistStatus.SAVING);
		// The loader field is reused for the write. This is why onDestroy skips cancelling it
		// while SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (final IOException ex) {
				ex.printStackTrace();

				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			} // end try
		} // end if
	} // end savePlaylist()

	/**
	 * Broadcast a message that the Playlist has saved to a filename.
	 *
	 * @param filename
	 *            The filename the Playlist was saved to.
	 */
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(intent);
	} // end broadcastPlaylistSaved()

	/**
	 * Broadcast an error occurred.
	 *
	 * @param filename
	 *            The filename of the Playlist that was being loaded or saved.
	 *
	 * @param playlistId
	 *            The ID of the Playlist being loaded or saved.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the broadcast is sent, so setStatus must always run before
		// broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		} // end if

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		} // end if

		broadcaster.sendBroadcast(intent);
	} // end broadcastError()
} // end AudioplayerPlaylistManager
