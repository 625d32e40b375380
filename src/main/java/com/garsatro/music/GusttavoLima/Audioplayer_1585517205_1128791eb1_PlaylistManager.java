/*
 * An IntentService that handles load, expand and save requests for one playlist, one at a time on
 * its worker thread, and reports each outcome as a local broadcast. A load reads a stored playlist
 * through Playlist.PlaylistLoader and accepts it only if it is young enough; the result is kept in
 * the static loadedPlaylist. An expand builds a new playlist from that one plus four string-array
 * resources through Playlist.PlaylistExpander, and can save it afterwards. A save writes
 * loadedPlaylist to a file, so expand and save depend on an earlier load or setLoadedPlaylist.
 * Each status change goes through setStatus into SharedPreferences, which lets readStatus and the
 * is* helpers query it from other components.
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

public class Audioplayer_1585517205_1128791eb1_PlaylistManager extends IntentService {

	/**
	 * PREFIX builds the action and broadcast names only; the extras use their own fixed stem, so
	 * senders and receivers should use these constants rather than build the strings themselves.
	 */
	public static final String PREFIX = "com.garsatro.music.GusttavoLima.Audioplayer_1585517205_1128791eb1.PlaylistManager.";
	// Intent Actions
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	// Broadcast Actions
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	// Extras
	public static final String EXTRA_FILENAME = "com.garsatro.music.GusttavoLima.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.garsatro.music.GusttavoLima.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.garsatro.music.GusttavoLima.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.garsatro.music.GusttavoLima.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.garsatro.music.GusttavoLima.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garsatro.music.GusttavoLima.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.garsatro.music.GusttavoLima.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.garsatro.music.GusttavoLima.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garsatro.music.GusttavoLima.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Last value given to setStatus. It is volatile because the worker thread writes it and
	 * onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String STATUS_STORE_NAME = "com.garsatro.music.GusttavoLima.Audioplayer_1585517205_1128791eb1.PlaylistManager";
	private static final String STATUS_STORE_FIELD_STATUS = "STATUS";
	/**
	 * Loader of the current load or save, replaced on each call to loadPlaylist or savePlaylist.
	 * onStartCommand and onDestroy mark it CANCELLED from the main thread while the worker may be
	 * using it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Expander of the current expand, replaced on each EXPAND so that cancelling reaches the job
	 * that is running.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so it outlives a single service instance and is reachable through getLoadedPlaylist
	 * without one.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Set only by CANCEL and never cleared here, so any LOAD or EXPAND this instance handles later
	 * reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		// Created in onCreate so it exists before the first onHandleIntent call.
		broadcastManager = LocalBroadcastManager
				.getInstance(Audioplayer_1585517205_1128791eb1_PlaylistManager.this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent may still be busy, so cancel
		// takes effect here rather than waiting in the queue behind the running job.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued; onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to run; only loads and expands are cancelled on destroy.
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null)
				&& (playlistStore.isRunning() || playlistStore.isPending())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	public Audioplayer_1585517205_1128791eb1_PlaylistManager() {
		// Name the worker thread after the service.
		super("Audioplayer_1585517205_1128791eb1_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1585517205_1128791eb1_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the stored playlist however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first, so isLoading reports true for the whole load.
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if ((filename != null) && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load and overrides its result: even a
					// playlist that loaded fine is dropped, and loadedPlaylist keeps its previous
					// value.
					if (cancelled || ((playlistStore != null) && playlistStore.isCancelled())
							|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// The status extra carries the reason: STALE, NOT_FOUND, ERROR_LOADING, or
					// LOADING when the loader reported failure without throwing.
					if (playlist == null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
					else {
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The broadcast carries only the id, so loadedPlaylist is set before
							// sending; receivers fetch the object through getLoadedPlaylist.
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Copied into a local so that a setLoadedPlaylist call during the expand cannot
				// change the playlist midway.
				final Playlist tempPlaylist = loadedPlaylist;
				if (tempPlaylist != null) {
					final String loadedPlaylistId = tempPlaylist.id;
					// The ids default to 0 when the extras are missing. getStringArray throws
					// Resources.NotFoundException for an id that names no array, so callers must
					// supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// True only with the flag set and a non-empty filename. A null filename passes
					// this test and is then rejected by savePlaylist with ERROR_SAVING.
					boolean saveAfterExpanding = ((!"".equals(saveFilename)) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, tempPlaylist.id);
						return;
					}
					else {
						if (tempPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								this.playlistExpander = new Playlist.PlaylistExpander(
										tempPlaylist.id, tempPlaylist.title);
								if (this.playlistExpander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources
											.getStringArray(descriptionsResId);
									final String[] trackTypes = resources
											.getStringArray(trackTypesResId);
									// Author, artwork, description and category come from the
									// loaded playlist; only the tracks come from the four arrays.
									this.playlistExpander.author = tempPlaylist.author;
									this.playlistExpander.artwork = tempPlaylist.artwork;
									this.playlistExpander.description = tempPlaylist.description;
									this.playlistExpander.category = tempPlaylist.category;
									expandedPlaylist = playlistExpander.addTracks(files, titles,
											descriptions, trackTypes).build();
								}
							}
						}
					}
					// Cancellation of the expander overrides any playlist it managed to build.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
						return;
					}
					if (expandedPlaylist == null) {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
						return;
					}
					this.setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one, so a later SAVE or EXPAND
						// works on it.
						loadedPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// The save runs on the same worker thread after the broadcast, so the status
					// moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, saveFilename);
					}
				}
				else {
					// EXPAND with nothing loaded fails with neither a filename nor an id in the
					// broadcast.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever loadedPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * Returns the playlist only when the loaded timestamp is within maxAgeMillis; otherwise it
	 * returns null with the reason left in status. For example, now 10000, timestamp 4000 and
	 * maxAge 5000 give an age of 6000, which is too old, so the result is STALE. A timestamp later
	 * than now gives a negative age, which is also STALE unless maxAge is at most 0.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore == null) {
			return null;
		}
		try {
			// now is taken before loading, so time spent in load does not count towards the age.
			final long now = System.currentTimeMillis();
			playlistStore.load(Audioplayer_1585517205_1128791eb1_PlaylistManager.this, filename);
			// The loader can signal cancel or failure without throwing; status then stays LOADING.
			if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
				return null;
			}
			final long age = now - playlistStore.timestamp;
			if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
				playlist = playlistStore
						.createPlaylist(Audioplayer_1585517205_1128791eb1_PlaylistManager.this);
				this.setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist here, before onHandleIntent checks for
				// cancellation.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
			this.setStatus(PlaylistStatus.STALE);
		}
		catch (FileNotFoundException e) {
			this.setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist and a null or empty filename before touching storage. The new loader
	 * wraps the playlist, and the SAVING status keeps onDestroy from cancelling it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		this.playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null) {
			return;
		}
		try {
			playlistStore.save(Audioplayer_1585517205_1128791eb1_PlaylistManager.this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is always included; the filename and playlist id are added only when
		// non-null, so receivers must allow for either being absent.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Keeps the field and the stored copy in step, so every status change costs a preferences
	 * write on the calling thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(STATUS_STORE_FIELD_STATUS, status);
	}

	private void persistStatus(String fieldName, PlaylistStatus status) {
		final SharedPreferences statusStore = getSharedPreferences(STATUS_STORE_NAME,
				Context.MODE_PRIVATE);
		if (statusStore != null) {
			final SharedPreferences.Editor editor = statusStore.edit();
			if (editor != null) {
				editor.putString(fieldName, status.name());
				// commit writes synchronously, so readStatus elsewhere sees the new value as soon
				// as setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf would throw for a name outside
	 * PlaylistStatus, but the stored names come only from persistStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences statusStore = context.getSharedPreferences(STATUS_STORE_NAME,
				Context.MODE_PRIVATE);
		if (statusStore != null) {
			if (statusStore.contains(STATUS_STORE_FIELD_STATUS)) {
				String statusName = statusStore.getString(STATUS_STORE_FIELD_STATUS,
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	// True while the stored status is LOADING or EXPANDING.
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	// True while the stored status is SAVING or EXPANDING.
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	public static String getPrefix() {
		return PREFIX;
	}
}
