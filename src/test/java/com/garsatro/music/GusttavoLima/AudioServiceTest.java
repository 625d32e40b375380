/*
 * Checks that the audio service, once handed a playlist through its static onPlaylistLoaded hook,
 * plays the track an ACTION_PLAY intent selects, or the URL that intent carries, and releases its
 * player on destroy. Every source is registered with the shadow media player first. The playlist
 * is built from the app's string arrays before the service starts. The service is then started
 * twice on one controller, so the same instance and player are checked after each start, with the
 * main looper drained in between.
 */
package com.garsatro.music.GusttavoLima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService plays the tracks of the playlist it was told about. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/** Tell the device's player what a data source holds, so setDataSource takes it. */
	static void onDevice(final String url) {
		// MediaInfo of 3000 ms duration and no preparation delay; a source not registered this way
		// is rejected by the shadow player when it is set.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
				new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	@Test
	public void playsTrackNOfTheKeptPlaylistOrTheGivenUrl() {
		final Resources res = RuntimeEnvironment.getApplication().getResources();
		final String[] files = res.getStringArray(R.array.playlist_files);
		for (final String file : files) {
			onDevice(file);
		}
		// The playlist is handed over before the service is built, so the first start command can
		// find track 1 in it.
		AudioService.onPlaylistLoaded(new Playlist.PlaylistExpander("sample", "Sample")
				.addTracks(files, res.getStringArray(R.array.playlist_titles),
						res.getStringArray(R.array.playlist_descriptions),
						res.getStringArray(R.array.playlist_track_types))
				.build());

		final ServiceController<AudioService> service = Robolectric.buildService(
				AudioService.class, new Intent(AudioService.ACTION_PLAY)
						.putExtra(AudioService.EXTRA_TRACK_INDEX, 1)).create().startCommand(0, 1);
		// Drains work the start command posted to the main looper, such as preparation callbacks,
		// before the player is inspected.
		shadowOf(Looper.getMainLooper()).idle();
		final MediaPlayer player = service.get().player;
		assertEquals(DataSource.toDataSource(files[1]), shadowOf(player).getDataSource());
		assertTrue(player.isPlaying());

		// track 3 is a playlist link: the screen passes the link's first entry to play
		final String entry = "http://127.0.0.1:8000/entry.wav";
		onDevice(entry);
		// withIntent on the same controller reuses the service instance, which is why the player
		// fetched after the first start is checked again.
		service.withIntent(new Intent(AudioService.ACTION_PLAY)
				.putExtra(AudioService.EXTRA_TRACK_INDEX, 3)
				.putExtra(AudioService.EXTRA_URL, entry)).startCommand(0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DataSource.toDataSource(entry), shadowOf(player).getDataSource());
		assertTrue(player.isPlaying());

		service.destroy();
		// END is the shadow player's state after release, so destroy must have released the
		// player.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}
}
