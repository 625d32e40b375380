/*
 * Plays the caller's part for a playlist manager IntentService: it builds action intents from the
 * manager's prefix, runs each intent on a new service instance and records the local broadcasts
 * sent back. The receiver is registered once in the constructor and stays for the driver's life.
 * Broadcasts reach heard only when the main looper is drained, which run does before copying the
 * list.
 */
package com.garsatro.music.GusttavoLima;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Drives a playlist manager as a caller does: intents in, local broadcasts out. */
final class ManagerDriver {

	/** the prefix of the extras all the managers share */
	static final String EXTRA = "com.garsatro.music.GusttavoLima.PlaylistManager.extra.";

	/** the playlist file the tests use */
	static final String FILE = "sample_playlist.json";

	/**
	 * The application context, used both to register the receiver and as the context of every
	 * intent.
	 */
	final Context app = RuntimeEnvironment.getApplication();
	final Class<? extends IntentService> service;
	/**
	 * prefix + "action." names intents and prefix + "broadcast." names broadcasts.
	 */
	final String prefix;

	/** each broadcast received, as "NAME status id" */
	final List<String> heard = new ArrayList<String>();

	/**
	 * Listen to the broadcasts of one manager.
	 *
	 * @param service
	 *            The manager's class.
	 *
	 * @param prefix
	 *            The prefix of its action and broadcast names.
	 */
	ManagerDriver(final Class<? extends IntentService> service, final String prefix) {
		this.service = service;
		this.prefix = prefix;
		final IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Only these five broadcast names are recorded; any other the manager sends is never
		// heard.
		for (final String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
				"PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(prefix + "broadcast." + name);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				// Cutting prefix + "broadcast." leaves the bare name; a missing extra concatenates
				// as "null", as in "PLAYLIST_SAVED null null".
				heard.add(intent.getAction().substring((prefix + "broadcast.").length()) + " "
						+ intent.getStringExtra(EXTRA + "STATUS") + " "
						+ intent.getStringExtra(EXTRA + "PLAYLIST_ID"));
			}
		}, filter);
	}

	/** @return An intent for the given action of this manager. */
	Intent action(final String name) {
		// An explicit intent whose component is the manager class, with no data URI.
		return new Intent(prefix + "action." + name, null, app, service);
	}

	/** @return The EXPAND intent for the sample playlist arrays, saving to FILE afterwards. */
	Intent expandAndSave() {
		// The four parallel arrays of the sample playlist, with SAVE_AFTER_EXPANDING set to write
		// the result to FILE.
		return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
				.putExtra(EXTRA + "FILENAME", FILE)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/**
	 * Handle one intent on a new instance, deliver its broadcasts, and return what was heard.
	 */
	List<String> run(final Intent intent) {
		// Cleared first so the result holds only this intent's broadcasts; a copy is returned
		// because heard is reused.
		heard.clear();
		// A new instance per call, so instance fields never carry over between calls, while static
		// state such as the current playlist does.
		Robolectric.buildIntentService(service, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		return new ArrayList<String>(heard);
	}

	/** @return A sparse playlist: metadata, no tracks. */
	static Playlist sparse() {
		// No tracks are added, which is what makes the playlist sparse.
		final Playlist playlist = new Playlist();
		playlist.id = "sample";
		playlist.title = "Sample playlist";
		playlist.description = "The app's sample playlist";
		playlist.author = "Gusttavo Lima";
		playlist.artwork = "http://127.0.0.1:8000/cover.png";
		return playlist;
	}
}
