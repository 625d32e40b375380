/*
 * Puts each of eight playlist managers through the same first-run cycle, because they offer the
 * same steps under different method names. Each parameter row wraps one manager's load-intent
 * builder, setter, getter and status query in a Manager, along with a factory for its
 * ManagerDriver. The single test clears the current playlist, loads from a missing file, then
 * expands and saves a sparse playlist. It has AudioService play a sample track, clears the
 * playlist again and loads the saved file. Along the way it checks each broadcast line and status,
 * and at the end every track field against the sample resource arrays.
 */
package com.garsatro.music.GusttavoLima;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import java.util.Collection;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.util.DataSource;

/** Each of the eight playlist managers, run through its own load intent, setter and status query. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

	/** One manager's own names. */
	static final class Manager {
		final ManagerDriverFactory driver;
		/**
		 * Takes the application and a playlist file name and returns the intent that asks the
		 * manager to load that file.
		 */
		final BiFunction<ContextWrapper, String, Intent> loadIntent;
		/**
		 * Static setter and getter of the manager's current playlist; the test passes null to
		 * clear it.
		 */
		final Consumer<Playlist> set;
		final Supplier<Playlist> get;
		final Function<ContextWrapper, PlaylistStatus> status;

		Manager(final ManagerDriverFactory driver,
				final BiFunction<ContextWrapper, String, Intent> loadIntent,
				final Consumer<Playlist> set, final Supplier<Playlist> get,
				final Function<ContextWrapper, PlaylistStatus> status) {
			this.driver = driver;
			this.loadIntent = loadIntent;
			this.set = set;
			this.get = get;
			this.status = status;
		}
	}

	/** Makes the driver once the test's application exists. */
	interface ManagerDriverFactory {
		ManagerDriver make();
	}

	@Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		// Each row's name fills {0}, and the prefix handed to ManagerDriver comes from whichever
		// getter that manager offers. The last three rows plug differently named methods into the
		// same Manager slots.
		return asList(new Object[][] {
			{ "AudioplayerPlaylistManager", new Manager(
					() -> new ManagerDriver(AudioplayerPlaylistManager.class,
							AudioplayerPlaylistManager.getPrefsPrefix()),
					AudioplayerPlaylistManager::createLoadIntent,
					AudioplayerPlaylistManager::setCurrentPlaylist,
					AudioplayerPlaylistManager::getCurrentPlaylist,
					AudioplayerPlaylistManager::readStatus) },
			{ "70542171b8", new Manager(
					() -> new ManagerDriver(Audioplayer_1585514654_70542171b8_PlaylistManager.class,
							Audioplayer_1585514654_70542171b8_PlaylistManager.getActionPrefix()),
					Audioplayer_1585514654_70542171b8_PlaylistManager::createLoadIntent,
					Audioplayer_1585514654_70542171b8_PlaylistManager::setCurrentPlaylist,
					Audioplayer_1585514654_70542171b8_PlaylistManager::getCurrentPlaylist,
					Audioplayer_1585514654_70542171b8_PlaylistManager::readStatus) },
			{ "23597b7cb1", new Manager(
					() -> new ManagerDriver(Audioplayer_1585515874_23597b7cb1_PlaylistManager.class,
							Audioplayer_1585515874_23597b7cb1_PlaylistManager.getActionPrefix()),
					Audioplayer_1585515874_23597b7cb1_PlaylistManager::createLoadIntent,
					Audioplayer_1585515874_23597b7cb1_PlaylistManager::setCurrentPlaylist,
					Audioplayer_1585515874_23597b7cb1_PlaylistManager::getCurrentPlaylist,
					Audioplayer_1585515874_23597b7cb1_PlaylistManager::readStatus) },
			{ "fad10bdcde", new Manager(
					() -> new ManagerDriver(Audioplayer_1585516144_fad10bdcde_PlaylistManager.class,
							Audioplayer_1585516144_fad10bdcde_PlaylistManager.getActionPrefix()),
					Audioplayer_1585516144_fad10bdcde_PlaylistManager::createLoadIntent,
					Audioplayer_1585516144_fad10bdcde_PlaylistManager::setCurrentPlaylist,
					Audioplayer_1585516144_fad10bdcde_PlaylistManager::getCurrentPlaylist,
					Audioplayer_1585516144_fad10bdcde_PlaylistManager::readStatus) },
			{ "2ccfb35833", new Manager(
					() -> new ManagerDriver(Audioplayer_1585516423_2ccfb35833_PlaylistManager.class,
							Audioplayer_1585516423_2ccfb35833_PlaylistManager.getPrefix()),
					Audioplayer_1585516423_2ccfb35833_PlaylistManager::createLoadIntent,
					Audioplayer_1585516423_2ccfb35833_PlaylistManager::setCurrentPlaylist,
					Audioplayer_1585516423_2ccfb35833_PlaylistManager::getCurrentPlaylist,
					Audioplayer_1585516423_2ccfb35833_PlaylistManager::readStatus) },
			{ "1128791eb1", new Manager(
					() -> new ManagerDriver(Audioplayer_1585517205_1128791eb1_PlaylistManager.class,
							Audioplayer_1585517205_1128791eb1_PlaylistManager.getPrefix()),
					Audioplayer_1585517205_1128791eb1_PlaylistManager::createLoadIntent,
					Audioplayer_1585517205_1128791eb1_PlaylistManager::setLoadedPlaylist,
					Audioplayer_1585517205_1128791eb1_PlaylistManager::getLoadedPlaylist,
					Audioplayer_1585517205_1128791eb1_PlaylistManager::readStatus) },
			{ "6ac562238c", new Manager(
					() -> new ManagerDriver(Audioplayer_1585517535_6ac562238c_PlaylistManager.class,
							Audioplayer_1585517535_6ac562238c_PlaylistManager.getActionPrefix()),
					Audioplayer_1585517535_6ac562238c_PlaylistManager::buildLoadIntent,
					Audioplayer_1585517535_6ac562238c_PlaylistManager::setCurrentPlaylist,
					Audioplayer_1585517535_6ac562238c_PlaylistManager::getCurrentPlaylist,
					Audioplayer_1585517535_6ac562238c_PlaylistManager::getStatus) },
			{ "c6df0669ec", new Manager(
					() -> new ManagerDriver(Audioplayer_1585517825_c6df0669ec_PlaylistManager.class,
							Audioplayer_1585517825_c6df0669ec_PlaylistManager.getActionPrefix()),
					Audioplayer_1585517825_c6df0669ec_PlaylistManager::newLoadIntent,
					Audioplayer_1585517825_c6df0669ec_PlaylistManager::setPlaylist,
					Audioplayer_1585517825_c6df0669ec_PlaylistManager::getPlaylist,
					Audioplayer_1585517825_c6df0669ec_PlaylistManager::getStatus) },
		});
	}

	private final Manager manager;

	public PlaylistManagersTest(final String name, final Manager manager) {
		this.manager = manager;
	}

	/**
	 * The screen's first run: no saved playlist, so a sparse one is expanded from the sample
	 * arrays and saved, and AudioService plays its tracks; the next start loads it back with all
	 * its tracks.
	 */
	@Test
	public void loadMissingThenExpandSaveAndLoadAgain() {
		final ManagerDriver driver = manager.driver.make();
		final ContextWrapper app = (ContextWrapper) driver.app;
		// The playlist is held through static methods, so it is cleared first to make the load
		// below start without one.
		manager.set.accept(null);

		// With no file saved yet, the driver records exactly one line: the not-loaded broadcast
		// carrying NOT_FOUND.
		assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND null"),
				driver.run(manager.loadIntent.apply(app, ManagerDriver.FILE)));
		assertEquals(PlaylistStatus.NOT_FOUND, manager.status.apply(app));

		manager.set.accept(ManagerDriver.sparse());
		// The expanded line must come before the saved one, and the list comparison checks both
		// their order and their count.
		assertEquals(asList("PLAYLIST_EXPANDED null sample", "PLAYLIST_SAVED null null"),
				driver.run(driver.expandAndSave()));
		assertEquals(PlaylistStatus.SAVED, manager.status.apply(app));
		assertTrue(app.getFileStreamPath(ManagerDriver.FILE).isFile());
		final Resources res = app.getResources();
		final String[] files = res.getStringArray(R.array.playlist_files);
		// Index 1 in the play intent selects the second sample file, so that file is prepared for
		// AudioService first and must become the player's data source.
		AudioServiceTest.onDevice(files[1]);
		final AudioService audio = Robolectric.buildService(AudioService.class,
				new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 1))
				.create().startCommand(0, 1).get();
		assertNotNull(audio.player);
		assertEquals(DataSource.toDataSource(files[1]), shadowOf(audio.player).getDataSource());

		// Cleared again so the next load has to read the file saved above rather than reuse the
		// playlist still in memory.
		manager.set.accept(null);
		assertEquals(asList("PLAYLIST_LOADED null sample"),
				driver.run(manager.loadIntent.apply(app, ManagerDriver.FILE)));
		// A successful load from disk reports FRESH, whereas the save before it reported SAVED.
		assertEquals(PlaylistStatus.FRESH, manager.status.apply(app));

		final Playlist loaded = manager.get.get();
		assertEquals("Sample playlist", loaded.title);
		// One row per field and one column per track: the rows hold URL, title, description and
		// type, so with three tracks tracks[2][1] is the second track's description.
		final String[][] tracks = new String[4][loaded.tracks.size()];
		for (int i = 0; i < loaded.tracks.size(); i++) {
			final AudioItem item = loaded.tracks.get(i);
			tracks[0][i] = item.url;
			tracks[1][i] = item.title;
			tracks[2][i] = item.description;
			tracks[3][i] = item.type;
		}
		// Comparing whole rows with the four sample arrays shows that each field survived
		// expansion, save and load in track order, with no track lost or added.
		assertArrayEquals(new String[][] { files,
				res.getStringArray(R.array.playlist_titles),
				res.getStringArray(R.array.playlist_descriptions),
				res.getStringArray(R.array.playlist_track_types) }, tracks);
	}
}
