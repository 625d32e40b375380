/*
 * Checks how AudioplayerPlaylistManager answers load, save, expand and cancel requests that cannot
 * succeed. A ManagerDriver runs each request intent on a new service instance and returns the
 * local broadcasts heard, as "NAME status id". Each test also reads back the status the manager
 * stored through readStatus. The static current playlist is cleared in setUp so a playlist left by
 * another test cannot turn an error case into a success.
 */
package com.garsatro.music.GusttavoLima;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

/** The rules of AudioplayerPlaylistManager, the manager the launcher screen uses. */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerPlaylistManagerTest {

	private ManagerDriver driver;
	private ContextWrapper app;

	@Before
	public void setUp() {
		driver = new ManagerDriver(AudioplayerPlaylistManager.class,
				AudioplayerPlaylistManager.getPrefsPrefix());
		app = (ContextWrapper) driver.app;
		// The current playlist is static, so it is cleared before every test.
		AudioplayerPlaylistManager.setCurrentPlaylist(null);
	}

	/** Save the sparse playlist to FILE through ACTION_SAVE, then forget it. */
	private void saveSample() {
		// Saving needs a current playlist; the sparse one has metadata and no tracks.
		AudioplayerPlaylistManager.setCurrentPlaylist(ManagerDriver.sparse());
		// A successful save broadcasts PLAYLIST_SAVED with neither status nor id extra, hence
		// "null null".
		assertEquals(asList("PLAYLIST_SAVED null null"), driver.run(driver.action("SAVE")
				.putExtra(ManagerDriver.EXTRA + "FILENAME", ManagerDriver.FILE)));
		// Forgetting the playlist makes any later load read the saved file.
		AudioplayerPlaylistManager.setCurrentPlaylist(null);
	}

	/** A file older than the load's max age is not loaded. */
	@Test
	public void fileOlderThanMaxAgeIsStale() throws Exception {
		saveSample();
		// After 20 ms the file is older than the 5 ms max age below, so the load ends STALE and
		// nothing becomes current.
		Thread.sleep(20);

		final Intent load = AudioplayerPlaylistManager.createLoadIntent(app, ManagerDriver.FILE)
				.putExtra(ManagerDriver.EXTRA + "MAX_AGE_MILLISECS", 5L);
		assertEquals(asList("PLAYLIST_NOT_LOADED STALE null"), driver.run(load));
		assertEquals(PlaylistStatus.STALE, AudioplayerPlaylistManager.readStatus(app));
		assertNull(AudioplayerPlaylistManager.getCurrentPlaylist());
	}

	/** An empty name is an error; so is a file that is not a playlist. */
	@Test
	public void emptyNameOrBadFileIsErrorLoading() throws Exception {
		// An empty name answers with ERROR, while a file that exists but is not a playlist answers
		// with PLAYLIST_NOT_LOADED; both store ERROR_LOADING.
		assertEquals(asList("ERROR ERROR_LOADING null"),
				driver.run(AudioplayerPlaylistManager.createLoadIntent(app, "")));
		assertEquals(PlaylistStatus.ERROR_LOADING, AudioplayerPlaylistManager.readStatus(app));

		// Mode 0 is MODE_PRIVATE; the bad bytes overwrite the file under the shared name.
		final FileOutputStream out = app.openFileOutput(ManagerDriver.FILE, 0);
		out.write("not a playlist".getBytes("UTF-8"));
		out.close();
		assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING null"),
				driver.run(AudioplayerPlaylistManager.createLoadIntent(app, ManagerDriver.FILE)));
	}

	/** EXPAND needs a current playlist. */
	@Test
	public void expandWithNoCurrentPlaylistIsErrorExpanding() {
		// Nothing is current after setUp, so the expand fails and its save-after step never writes
		// the file.
		assertEquals(asList("ERROR ERROR_EXPANDING null"), driver.run(driver.expandAndSave()));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, AudioplayerPlaylistManager.readStatus(app));
		assertFalse(app.getFileStreamPath(ManagerDriver.FILE).exists());
	}

	/** SAVE needs a current playlist. */
	@Test
	public void saveWithNothingCurrentIsErrorSaving() {
		assertEquals(asList("ERROR ERROR_SAVING null"), driver.run(driver.action("SAVE")
				.putExtra(ManagerDriver.EXTRA + "FILENAME", ManagerDriver.FILE)));
		assertEquals(PlaylistStatus.ERROR_SAVING, AudioplayerPlaylistManager.readStatus(app));
		assertFalse(app.getFileStreamPath(ManagerDriver.FILE).exists());
	}

	/** A CANCEL that reaches the service (onStartCommand) drops its queued load of a good file. */
	@Test
	public void cancelEndsLoadAsCancelledLoading() {
		saveSample();
		final Intent load = AudioplayerPlaylistManager.createLoadIntent(app, ManagerDriver.FILE);
		final IntentServiceController<AudioplayerPlaylistManager> service =
				Robolectric.buildIntentService(AudioplayerPlaylistManager.class, load).create();
		// The CANCEL arrives through onStartCommand before the queued load is handled.
		service.get().onStartCommand(driver.action("CANCEL"), 0, 1);

		// Clearing heard leaves only the broadcasts of the load handled next.
		driver.heard.clear();
		service.handleIntent();
		// Local broadcasts are delivered on the main looper, so it is drained before heard is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(asList("ERROR CANCELLED_LOADING null"), driver.heard);
		assertEquals(PlaylistStatus.CANCELLED_LOADING, AudioplayerPlaylistManager.readStatus(app));
		assertNull(AudioplayerPlaylistManager.getCurrentPlaylist());
	}
}
