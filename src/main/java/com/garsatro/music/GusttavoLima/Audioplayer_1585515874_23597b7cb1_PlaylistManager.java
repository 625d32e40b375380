/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts carrying the filename, the playlist id
 * or the status name. Every status change goes through setStatus, which updates the volatile field
 * and also commits it to a private preferences file, so the static helpers readStatus, isExpanding
 * and the like can query progress from any context. The last loaded or expanded playlist lives in
 * the static currentPlaylist, which ACTION_EXPAND and ACTION_SAVE read, so a load or
 * setCurrentPlaylist must come first. ACTION_CANCEL is acted on in onStartCommand on the main
 * thread, setting flags that the worker checks after each step.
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

public class Audioplayer_1585515874_23597b7cb1_PlaylistManager extends IntentService {
	/**
	 * Actions dispatched by onHandleIntent; CANCEL is also intercepted in onStartCommand, which
	 * runs before the intent is queued.
	 */
	public static final String ACTION_LOAD = "com.garsatro.music.GusttavoLima.Audioplayer_1585515874_23597b7cb1.PlaylistManager.action.LOAD";

	public static final String ACTION_SAVE = "com.garsatro.music.GusttavoLima.Audioplayer_1585515874_23597b7cb1.PlaylistManager.action.SAVE";

	public static final String ACTION_EXPAND = "com.garsatro.music.GusttavoLima.Audioplayer_1585515874_23597b7cb1.PlaylistManager.action.EXPAND";

	public static final String ACTION_CANCEL = "com.garsatro.music.GusttavoLima.Audioplayer_1585515874_23597b7cb1.PlaylistManager.action.CANCEL";

	/*
	 * Playlist Manager broadcasts
	 */

	public static final String BROADCAST_PLAYLIST_LOADED = "com.garsatro.music.GusttavoLima.Audioplayer_1585515874_23597b7cb1.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Carries EXTRA_STATUS so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.garsatro.music.GusttavoLima.Audioplayer_1585515874_23597b7cb1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.garsatro.music.GusttavoLima.Audioplayer_1585515874_23597b7cb1.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = "com.garsatro.music.GusttavoLima.Audioplayer_1585515874_23597b7cb1.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Always carries the status name; the filename and playlist id are added only when non-null.
	 */
	public static final String BROADCAST_ERROR = "com.garsatro.music.GusttavoLima.Audioplayer_1585515874_23597b7cb1.PlaylistManager.broadcast.ERROR";

	/*
	 * Playlist Manager extras
	 */
	public static final String EXTRA_FILENAME = "com.garsatro.music.GusttavoLima.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garsatro.music.GusttavoLima.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Read as a long: zero or negative disables the age check in loadPlaylist, and when the extra
	 * is absent onHandleIntent uses 86400000 ms, which is one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.garsatro.music.GusttavoLima.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Each RES_ID extra names a string-array resource; the four arrays are passed together to
	 * PlaylistExpander.addTracks.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.garsatro.music.GusttavoLima.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = "com.garsatro.music.GusttavoLima.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garsatro.music.GusttavoLima.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.garsatro.music.GusttavoLima.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_PLAYLIST_ID = "com.garsatro.music.GusttavoLima.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_STATUS = "com.garsatro.music.GusttavoLima.PlaylistManager.extra.STATUS";

	/*
	 * Preferences
	 */

	public static final String PREF_EXTRA_STATUS = "STATUS";

	/*
	 * The most recently loaded or expanded playlist. Null if no playlist has
	 * yet been set.
	 */
	private static Playlist currentPlaylist;

	/*
	 * The broadcast manager used to send broadcasts from the service
	 */
	private LocalBroadcastManager broadcastManager;

	/*
	 * The current status of the playlist and playlist manager
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Kept in fields rather than locals so onStartCommand and onDestroy on the main thread can
	 * cancel the job the worker is running; volatile makes the new reference visible across
	 * threads.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	private volatile Playlist.PlaylistLoader playlistLoader;

	/**
	 * Set by ACTION_CANCEL and never reset in this class, so once set, every later load or expand
	 * handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1585515874_23597b7cb1_PlaylistManager() {
		// The name passed to IntentService names its worker thread.
		super("Audioplayer_1585515874_23597b7cb1_PlaylistManager");
	}

	/*
	 * Convenience method for creating an intent to launch this class, loading a
	 * playlist from the specified file name
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audioplayer_1585515874_23597b7cb1_PlaylistManager.ACTION_LOAD,
				null, context, Audioplayer_1585515874_23597b7cb1_PlaylistManager.class);
		intent.putExtra(Audioplayer_1585515874_23597b7cb1_PlaylistManager.EXTRA_FILENAME, filename);
		/*
		 * A max age of zero skips the age check when loading
		 */
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the data passes
	 * the age check. Every other path returns null, with the reason left in status, except
	 * cancellation and loader failure, which keep the LOADING status set by the caller. Example:
	 * maxAge 60000 with data 90000 ms old gives STALE, and a timestamp in the future (negative
	 * age) is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		playlistLoader = new Playlist.PlaylistLoader();

		PlaylistStatus errorStatus;

		if (playlistLoader != null) {
			Playlist playlist = null;

			try {
				// Taken before the load, so time spent loading does not count toward the data's
				// age.
				long now = System.currentTimeMillis();

				playlistLoader.load(this, filename);

				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					return playlist;
				}

				long dataAge = now - playlistLoader.timestamp;
				if (maxAgeMilliSecs > 0 && (dataAge < 0 || dataAge > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				playlist = playlistLoader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);

			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
				setStatus(errorStatus);
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(errorStatus);
			}

			return playlist;
		}

		return null;
	}

	/**
	 * Reads what setStatus persisted, from the same preferences name, so any component can call
	 * it; returns UNKNOWN when nothing has been stored. The stored text must be a PlaylistStatus
	 * constant name because valueOf parses it.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPref = c
				.getSharedPreferences(
						"com.garsatro.music.GusttavoLima.Audioplayer_1585515874_23597b7cb1.PlaylistManager",
						Context.MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains(PREF_EXTRA_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPref.getString(
					PREF_EXTRA_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/*
	 * Convenience method for returning the prefix for the broadcast actions
	 */
	public static String getActionPrefix() {
		// Matches the leading part of every ACTION_ and BROADCAST_ constant, so receivers can
		// match them by prefix.
		return "com.garsatro.music.GusttavoLima.Audioplayer_1585515874_23597b7cb1.PlaylistManager.";
	}

	/*
	 * Convenience method for storing the current playlist on this class
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1585515874_23597b7cb1_PlaylistManager.currentPlaylist = playlist;
	}

	/*
	 * Saves the playlist to the specified file. Must be called from a runnable
	 * or thread that is allowed to do I/O.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist covers ACTION_SAVE with nothing loaded; a null or empty name covers a
		// missing filename extra. Both report ERROR_SAVING without writing anything.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Recorded before writing, so onDestroy leaves the loader alone and isSavingOrExpanding
		// returns true while the write runs.
		setStatus(PlaylistStatus.SAVING);

		playlistLoader = new Playlist.PlaylistLoader(playlist);

		if (playlistLoader == null) {
			return;
		}

		try {
			playlistLoader.save(this, filename);
			// Success returns early; an IOException falls through to the ERROR_SAVING report
			// below.
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		// Every status change passes here, so the field used in broadcasts and the persisted copy
		// read by readStatus hold the same value.
		this.status = status;
		saveStatus(PREF_EXTRA_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPref = getSharedPreferences(
				"com.garsatro.music.GusttavoLima.Audioplayer_1585515874_23597b7cb1.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor e = sharedPref.edit();
			if (e != null) {
				e.putString(key, status.name());
				// commit writes synchronously, so a readStatus right after this sees the new
				// value.
				e.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field, so callers must set the failing status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return Audioplayer_1585515874_23597b7cb1_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work without a
	 * running service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained before any intent is handled, since every broadcast in this class goes through
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running load is flagged cancelled, but not while saving, so a write in
		// progress is allowed to finish.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		String fullAction = intent.getAction();

		if (Audioplayer_1585515874_23597b7cb1_PlaylistManager.ACTION_LOAD.equals(fullAction)) {
			// Persisted before the filename is checked, so isLoadingOrExpanding reports true as
			// soon as the job starts.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMilliSecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000L);

			Playlist playlist = null;

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			playlist = loadPlaylist(filename, maxAgeMilliSecs);
			// Checked after loadPlaylist returns because a cancel from onStartCommand can arrive
			// while it runs; a cancelled load sends ERROR with CANCELLED_LOADING instead of
			// NOT_LOADED.
			if (cancelled
					|| (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				/*
				 * Broadcast that the playlist was loaded
				 */
				if (playlist != null) {
					Intent i = new Intent();

					i.setAction(Audioplayer_1585515874_23597b7cb1_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);

					// Stored only on success, so a load that fails keeps the previous playlist
					// current.
					Audioplayer_1585515874_23597b7cb1_PlaylistManager.currentPlaylist = playlist;
					i.putExtra(EXTRA_FILENAME, filename);

					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(i);
				}
			} else {
				// Reached on STALE, NOT_FOUND or ERROR_LOADING, and on a loader failure, where
				// status still reads LOADING; the status extra tells them apart.
				Intent i = new Intent();
				i.setAction(Audioplayer_1585515874_23597b7cb1_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(i);

			}
			return;
		}

		if (Audioplayer_1585515874_23597b7cb1_PlaylistManager.ACTION_EXPAND.equals(fullAction)) {
			setStatus(PlaylistStatus.EXPANDING);
			/*
			 * Expand the current playlist.
			 */
			Playlist oldPlaylist = Audioplayer_1585515874_23597b7cb1_PlaylistManager.currentPlaylist;

			// Expansion builds on the current playlist, so it needs a prior successful load or
			// setCurrentPlaylist.
			if (oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String oldPlaylistId = oldPlaylist.id;

			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0), namesResId = intent
					.getIntExtra(EXTRA_TITLES_RES_ID, 0), descriptionsId = intent
					.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0), trackTypesId = intent
					.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Only an empty filename disables saving: a null one (extra absent) still gives
			// saveAfter true when the flag is set, and savePlaylist then reports ERROR_SAVING.
			boolean saveAfter = !"".equals(filename)
					&& intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist newPlaylist = null;

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
				return;
			} else if (oldPlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					// Seeded with the old id and title; author, artwork, description and options
					// are copied below before the tracks are added.
					playlistExpander = new Playlist.PlaylistExpander(
							oldPlaylist.id, oldPlaylist.title);

					/*
					 * Copy the old playlist's properties and expand it with the
					 * track arrays referenced by the given resource ids.
					 */

					if (playlistExpander != null) {
						String[] files = res.getStringArray(filesResId), names = res
								.getStringArray(namesResId), descriptions = res
								.getStringArray(descriptionsId), trackTypes = res
								.getStringArray(trackTypesId);

						playlistExpander.author = oldPlaylist.author;
						playlistExpander.artwork = oldPlaylist.artwork;
						playlistExpander.description = oldPlaylist.description;
						playlistExpander.options = oldPlaylist.options;

						newPlaylist = playlistExpander.addTracks(files, names, descriptions,
								trackTypes).build();

					}
				}
			}

			// Checked after build because onStartCommand can cancel the expander while tracks are
			// being added.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylistId);
				return;
			}

			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told first; currentPlaylist is then replaced and the EXPANDED
				// broadcast sent.
				AudioService.onPlaylistExpanded(newPlaylist);

				if (newPlaylist != null) {
					Intent i = new Intent();

					i.setAction(Audioplayer_1585515874_23597b7cb1_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);

					Audioplayer_1585515874_23597b7cb1_PlaylistManager.currentPlaylist = newPlaylist;
					i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

					broadcastManager.sendBroadcast(i);
				}

				// The save runs after the EXPANDED broadcast, so receivers hear of the expansion
				// before any SAVED or ERROR broadcast.
				if (saveAfter) {
					// Only save the expanded playlist if all is well
					savePlaylist(newPlaylist, filename);
				}
				return;
			}

			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, oldPlaylistId);
			return;
		}

		if (Audioplayer_1585515874_23597b7cb1_PlaylistManager.ACTION_SAVE.equals(fullAction)) {
			// Saves whatever currentPlaylist holds; with nothing loaded, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(Audioplayer_1585515874_23597b7cb1_PlaylistManager.currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
			return;
		}

		if (Audioplayer_1585515874_23597b7cb1_PlaylistManager.ACTION_CANCEL.equals(fullAction)) {
			/*
			 * Cancelling is handled in onStartCommand(); nothing to do here.
			 */
			return;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String fullAction = intent.getAction();
			// IntentService runs intents one at a time on its worker, so a cancel handled there
			// would wait behind the job it should stop; acting here on the main thread reaches the
			// running job at once.
			if (Audioplayer_1585515874_23597b7cb1_PlaylistManager.ACTION_CANCEL.equals(fullAction)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Ends the service; onDestroy then cancels any loader or expander still pending or
				// running.
				stopSelf();
			}

		}
		return super.onStartCommand(intent, flags, startId);
	}
}
