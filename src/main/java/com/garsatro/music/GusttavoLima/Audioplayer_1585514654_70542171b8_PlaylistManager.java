/*
 * Loads, expands and saves one playlist on the IntentService worker thread, and reports each
 * outcome with a local broadcast and a status stored in shared preferences. onHandleIntent
 * dispatches on the intent action: load goes through loadPlaylist, expand builds a new playlist
 * from four string-array resources, and save goes through savePlaylist. The result of a load or
 * expand is kept in a static field, so later expand and save requests act on whatever the last
 * successful load or expand produced. Cancel requests are caught in onStartCommand on the main
 * thread, where they flag the running loader or expander. Other components read the stored status
 * through the static readStatus helpers.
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

public class Audioplayer_1585514654_70542171b8_PlaylistManager extends IntentService {
	private final static String ACTION_PREFIX = "com.garsatro.music.GusttavoLima.Audioplayer_1585514654_70542171b8.";

	// INPUT ACTIONS AND EXTRAS
	private final static String EXTRA_PREFIX = "com.garsatro.music.GusttavoLima.";
	static final String ACTION_LOAD = ACTION_PREFIX
			+ "PlaylistManager.action.LOAD";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String ACTION_EXPAND = ACTION_PREFIX
			+ "PlaylistManager.action.EXPAND";
	public final static String ACTION_SAVE = ACTION_PREFIX
			+ "PlaylistManager.action.SAVE";
	public final static String ACTION_CANCEL = ACTION_PREFIX
			+ "PlaylistManager.action.CANCEL";
	final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "PlaylistManager.extra.FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "PlaylistManager.extra.TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// PlaylistManager BROADCASTS
	private static final String BROADCAST_PREFIX = ACTION_PREFIX
			+ "PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// OUTPUTS
	public static final String EXTRA_STATUS = EXTRA_PREFIX
			+ "PlaylistManager.extra.STATUS";
	/**
	 * Carries the playlist id on loaded and expanded broadcasts, and on error broadcasts when an
	 * id is known.
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PlaylistManager.extra.PLAYLIST_ID";

	// PlaylistManager PREFERENCES to save status
	public static final String PREFERENCES = ACTION_PREFIX
			+ "PlaylistManager";
	/**
	 * The single preferences key; only setStatus writes it, always with a PlaylistStatus name.
	 */
	private static final String PREFKEY_STATUS = "STATUS";

	/**
	 * Static, so the playlist outlives this service instance for as long as the process does, and
	 * the static accessors can reach it without a service reference.
	 */
	private static Playlist _currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by a cancel request, and checked by the load and expand handling on
	 * the worker thread.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1585514654_70542171b8_PlaylistManager() {
		super("Audioplayer_1585514654_70542171b8_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader running a save is left to finish, because the same loader field holds either a
		// load or a save. Only a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				// it's not saving -- cancel!
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here because onHandleIntent takes queued intents one at a time, so
			// a cancel queued behind a long load would only be seen after that load ended.
			// super.onStartCommand still queues the intent, and onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 * 
	 * @param intent
	 *            The value passed to
	 *            {@link android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms when the extra is absent.
				// createLoadIntent passes 0, which turns the age check off.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				// A null or empty filename fails at once with ERROR_LOADING, and no loader is
				// created.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist p = loadPlaylist(filename, maxAgeMilliSecs);

					// Cancellation is checked before the result, so a cancel from any source
					// reports CANCELLED_LOADING even when a playlist came back.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						if (p != null) {
							// If the playlist is loaded, then broadcast its load
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Save the playlist as the "current"
							setCurrentPlaylist(p);

							// Put the filename and playlist id into the extras
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// The status in this broadcast tells why the load failed: STALE, NOT_FOUND
						// or ERROR_LOADING as set by loadPlaylist, or still LOADING when the
						// loader reported failure without an exception.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = getCurrentPlaylist();
				
				if (p != null) {
					final String playlistId = p.id;
					// All four array IDs must be supplied, because each one defaults to 0 when its
					// extra is missing.
					int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int trackTitlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int trackDescriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off the save after expanding. A null filename does
					// not, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						p = null;
						return;
					} else {
						if (p != null) {
							Resources r = getResources();
							if (r != null) {
								// The expander starts from the current playlist's id and title. It
								// copies the author and website fields so the built playlist keeps
								// them, then appends the four resource arrays through addTracks.
								expander = new Playlist.PlaylistExpander(p.id, p.title);
								if (expander != null) {
									String[] trackFiles = r.getStringArray(trackFilesResId);
									String[] trackTitles = r.getStringArray(trackTitlesResId);
									String[] trackDescriptions = r.getStringArray(trackDescriptionsResId);
									String[] trackTypes = r.getStringArray(trackTypesResId);

									expander.authorId = p.authorId;
									expander.author = p.author;
									expander.title = p.title;
									expander.website = p.website;
									p = expander
											.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes)
											.build();
								} else {
									p = null;
								}
							} else {
								p = null;
							}
						} else {
							p = null;
						}
					}

					// A cancel of the expander takes precedence over a built playlist, the same
					// way a cancel does for loads.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (p != null) {
						// AudioService is told about the playlist before the current playlist is
						// replaced and the expanded broadcast goes out.
						setStatus(PlaylistStatus.EXPANDED);
						
						// Make sure the audio service also updates its current list
						AudioService.onPlaylistExpanded(p);

						if (p != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Save the playlist as the "current"
							setCurrentPlaylist(p);

							// Put the playlist id into the extras
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// If we were asked to save it after expanding it, then do
						// so.
						if (saveAfterExpanding) {
							// The save runs on the same worker thread. Listeners therefore get the
							// expanded broadcast first, then a saved or error broadcast, and the
							// status moves on from EXPANDED to SAVING.
							savePlaylist(p, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// The save acts on the static current playlist. When nothing has been loaded,
				// savePlaylist gets null and reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = getCurrentPlaylist();
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Replaces the loader field so onStartCommand and onDestroy can cancel this load. The time is
	 * taken before loading, so the age counts from when the request started. For example, with
	 * maxAgeMilliSecs 86,400,000 and a timestamp 25 hours old, the age is 90,000,000 and the
	 * result is STALE. A timestamp in the future gives a negative age and is also stale, and a
	 * limit of 0 or less accepts any age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				} else {
					long age = now - loader.timestamp;
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						// This playlist is too old to use
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						// Load the playlist
						Playlist p = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Tell AudioService that it has a new playlist
						AudioService.onPlaylistLoaded(p);
						return p;
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass of it, so
				// a missing file is reported as NOT_FOUND and not as a general error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}


	/**
	 * Wraps the playlist in a new loader stored in the shared loader field. A null playlist, a
	 * null or empty filename, or an IOException all end at ERROR_SAVING with an error broadcast.
	 * Success returns early with SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && ("".equals(filename) == false)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			} else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	static void setCurrentPlaylist(Playlist p) {
		_currentPlaylist = p;
	}
	
	static Playlist getCurrentPlaylist() {
		return _currentPlaylist;
	}
	
	/**
	 * Keeps the in-memory status and the persisted one in step. Every status change is therefore
	 * visible to readStatus callers outside this service.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFKEY_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Every error broadcast carries the current status name so receivers can tell which stage
		// failed. The filename and playlist id are added only when they are non-null.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes the preferences synchronously on the worker thread, so the status
				// is stored before the next step runs.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has ever been written.
	 */
	static PlaylistStatus readStatus(ContextWrapper co) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = co.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFKEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFKEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * EXPANDING counts as loading as well.
	 */
	static boolean isLoading(ContextWrapper co) {
		PlaylistStatus status = readStatus(co);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper co) {
		PlaylistStatus status = readStatus(co);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper co) {
		PlaylistStatus status = readStatus(co);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Sets the max age to 0, so a load started through this intent accepts a saved playlist of any
	 * age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1585514654_70542171b8_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Every action and broadcast name above begins with this string, since each one is built from
	 * ACTION_PREFIX + "PlaylistManager." followed by "action." or "broadcast.".
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + "PlaylistManager.";
	}


}
