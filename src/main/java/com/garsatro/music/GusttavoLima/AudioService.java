/*
 * Plays one source at a time with a single MediaPlayer. Playlist managers hand it their playlist
 * through the static setters. Each PLAY intent resets the player, sets a data source and prepares
 * it in the background, and onPrepared starts playback. The source is EXTRA_URL when given,
 * otherwise the url of the indexed track of the kept playlist.
 */
package com.garsatro.music.GusttavoLima;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/** Android Service that plays the tracks of the playlist the playlist managers told it about. */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

	/** intent action : play a track of the playlist */
	static final String ACTION_PLAY = "com.garsatro.music.GusttavoLima.AudioService.action.PLAY";

	/** extra for ACTION_PLAY : the index of the track in the playlist (int) */
	static final String EXTRA_TRACK_INDEX = "com.garsatro.music.GusttavoLima.AudioService.extra.TRACK_INDEX";

	/** extra for ACTION_PLAY : the data source to play instead of the track's url (optional) */
	static final String EXTRA_URL = "com.garsatro.music.GusttavoLima.AudioService.extra.URL";

	/** the playlist last loaded or expanded; static, as the managers run in other services */
	private static volatile Playlist playlist;

	/** the device's player, made on the first play */
	MediaPlayer player;

	/**
	 * Keep a playlist that a playlist manager loaded.
	 *
	 * @param loaded
	 *            The Playlist loaded.
	 */
	static void onPlaylistLoaded(final Playlist loaded) {
		// The field is volatile, so onStartCommand sees the newest playlist even when a manager
		// sets it from another thread.
		playlist = loaded;
	} // end onPlaylistLoaded()

	/**
	 * Keep a playlist that a playlist manager expanded.
	 *
	 * @param expanded
	 *            The Playlist the manager passed.
	 */
	static void onPlaylistExpanded(final Playlist expanded) {
		playlist = expanded;
	} // end onPlaylistExpanded()

	/**
	 * Play track EXTRA_TRACK_INDEX of the kept playlist, or EXTRA_URL when given.
	 *
	 * @param intent
	 *            The command, may be null.
	 *
	 * @param flags
	 *            Additional data about the request.
	 *
	 * @param startId
	 *            A unique integer representing this specific request to start.
	 *
	 * @return
	 *            START_NOT_STICKY.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// A null intent or any other action does nothing, and the method still returns
		// START_NOT_STICKY.
		if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
			final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
			String url = intent.getStringExtra(EXTRA_URL);
			// The playlist is read once into a local, so a swap by another thread cannot happen
			// between the size check and the get.
			final Playlist current = playlist;
			// The index is used only when no URL was given and it lies inside the list. For
			// example, index 5 of a 3-track playlist leaves url null, and nothing plays.
			if (url == null && current != null && index >= 0 && index < current.tracks.size()) {
				url = current.tracks.get(index).url;
			} // end if

			if (url != null) {
				// The player is made once and reused, and its prepared listener is set only then.
				if (player == null) {
					player = new MediaPlayer();
					player.setOnPreparedListener(this);
				} // end if
				// reset stops any track still playing and returns the player to the idle state,
				// the only state in which setDataSource is allowed.
				player.reset();
				try {
					player.setDataSource(url);
					// Preparation runs in the background and ends in onPrepared, so the main
					// thread is not held while a stream buffers.
					player.prepareAsync();
				} catch (final IOException ex) {
					// An unreadable source is only logged, and the player stays reset and silent.
					ex.printStackTrace();
				} // end try
			} // end if
		} // end if

		// The system does not restart the service after killing it.
		return START_NOT_STICKY;
	} // end onStartCommand()

	/**
	 * Start playing once the player is prepared.
	 *
	 * @param mp
	 *            The prepared player.
	 */
	@Override
	public void onPrepared(final MediaPlayer mp) {
		mp.start();
	} // end onPrepared()

	/**
	 * Release the player.
	 */
	@Override
	public void onDestroy() {
		if (player != null) {
			// Releasing frees the player's native resources, and nulling the field makes a later
			// play build a new player.
			player.release();
			player = null;
		} // end if

		super.onDestroy();
	} // end onDestroy()

	/**
	 * This service is started, not bound.
	 *
	 * @param intent
	 *            The binding intent.
	 *
	 * @return
	 *            null.
	 */
	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	} // end onBind()
} // end AudioService
