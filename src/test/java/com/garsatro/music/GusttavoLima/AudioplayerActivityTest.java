/*
 * Drives the launcher screen through an AppHost that opens activities, serves byte arrays at local
 * URLs and runs background work, once or until a condition holds. A create listener records the
 * shadow of every MediaPlayer made, so a test can check what the last one was given and whether
 * anything played at all. Media and metadata sources are registered with Robolectric shadows
 * before the click that uses them. The tests cover the first and next start of the playlist, plain
 * and playlist-link tracks, error messages, track info with its timeout, and M3U and PLS parsing.
 */
package com.garsatro.music.GusttavoLima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The launcher screen driven as a user drives it: the playlist shown, a track played, a track's
 * info, and a download started from it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest
{
    /**
     * A new host per test, always stopped in tearDown.
     */
    private AppHost host;
    /**
     * Shadows of every player created during the test, in creation order; empty means nothing was
     * ever set up to play.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp()
    {
        host = new AppHost();
        // The create listener is static on ShadowMediaPlayer, so it is set again each test to feed
        // this test's list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown()
    {
        // Runs after every test, pass or fail, so the host opened in setUp is always stopped.
        host.stop();
    }

    static RecyclerView tracks(AudioplayerActivity screen)
    {
        return (RecyclerView) screen.findViewById(R.id.tracks);
    }

    /**
     * Make a track a playlist link to an M3U list served here, and tell the player its entry.
     */
    static String linkToServedList(AppHost host, AudioItem track)
    {
        // The entry is served first so its URL can be written into the list body; the list holds a
        // header, a blank line, the served entry and a second entry that is never served.
        String entry = host.serve("/a.wav", "audio/x-wav", new byte[] {1});
        track.url = host.serve("/list.m3u", "audio/x-mpegurl",
            ("#EXTM3U\n\n" + entry + "\nhttp://127.0.0.1/b.wav\n").getBytes(StandardCharsets.UTF_8));
        track.type = AudioplayerActivity.TRACK_TYPE_PLAYLIST;
        // Only the first entry gets media info, since only the list's first entry is expected to
        // play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(entry), new ShadowMediaPlayer.MediaInfo(500, 0));
        return entry;
    }

    private ShadowMediaPlayer lastPlayer()
    {
        // Throws if no player was created, so it is called only after a click that plays.
        return players.get(players.size() - 1);
    }

    @Test
    public void firstStartExpandsTheSparsePlaylistAndNextStartLoadsIt()
    {
        String[] titles = host.app.getResources().getStringArray(R.array.playlist_titles);
        AudioplayerActivity screen = host.open(AudioplayerActivity.class);
        RecyclerView list = tracks(screen);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        assertEquals(titles[0], ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // The first open writes the expanded playlist to the screen's playlist file.
        assertTrue(host.app.getFileStreamPath(screen.getPlaylistFileName()).exists());
        assertTrue(list.getLayoutManager() instanceof ColumnGridLayoutManager);

        // Clearing the static current playlist makes the second open read the file written above,
        // and it reports FRESH.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        AudioplayerActivity again = host.open(AudioplayerActivity.class);
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(again));
        assertEquals(titles.length, tracks(again).getAdapter().getItemCount());
    }

    @Test
    public void plainTrackPlaysFromItsUrlThenFromTheCacheOnceDownloadedFromTheScreen()
    {
        AudioplayerActivity screen = host.open(AudioplayerActivity.class);
        AudioItem track = screen.getCurrentPlaylist().tracks.get(0);
        track.url = host.serve("/one.wav", "audio/x-wav", new byte[] {1, 2, 3});
        // Without this media info the shadow player would reject the served URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.url), new ShadowMediaPlayer.MediaInfo(500, 0));
        tracks(screen).getChildAt(0).performClick();
        // Runs the host's pending work once so the click's playback reaches STARTED.
        host.run();
        assertEquals(DataSource.toDataSource(track.url), lastPlayer().getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, lastPlayer().getState());

        tracks(screen).getChildAt(0).findViewById(R.id.download).performClick();
        // The download runs in the background, so the host runs until the cache reports the URL.
        host.runUntil(() -> host.cache.isCached(track.url));
        String cached = host.cache.getCachedPath(track.url);
        assertTrue(host.app.getFileStreamPath("AudioplayerActivity.cache").exists());
        // The cached path is a new data source, so it needs its own media info.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached), new ShadowMediaPlayer.MediaInfo(500, 0));
        tracks(screen).getChildAt(0).performClick();
        host.run();
        // A click on the same track now plays the cached path instead of the URL.
        assertEquals(DataSource.toDataSource(cached), lastPlayer().getDataSource());
    }

    @Test
    public void playlistLinkIsFetchedAndItsFirstEntryPlays()
    {
        AudioplayerActivity screen = host.open(AudioplayerActivity.class);
        String entry = linkToServedList(host, screen.getCurrentPlaylist().tracks.get(1));
        tracks(screen).getChildAt(1).performClick();
        // Fetching and reading the list takes several steps, so the host runs until some player
        // exists rather than once.
        host.runUntil(() -> !players.isEmpty());
        assertEquals(DataSource.toDataSource(entry), lastPlayer().getDataSource());
    }

    @Test
    public void errorCodesMinusOneAndMinusThreeKeepTheirMessageWhichShowsWhenNothingPlays()
    {
        AudioplayerActivity screen = host.open(AudioplayerActivity.class);
        AudioItem track = screen.getCurrentPlaylist().tracks.get(0);
        Downloader.PlaylistCallback callback = screen.createPlaylistCallback(track);
        // Only codes -1 and -3 keep their message; -2 leaves the earlier one, so "kept" survives
        // the second call.
        callback.onError("kept", -1);
        callback.onError("dropped", -2);
        assertEquals("kept", screen.errorMessage);

        track.type = AudioplayerActivity.TRACK_TYPE_PLAYLIST;
        // A list with only its header has no entries, so the click ends with a "No entry" status
        // shown also as a toast.
        track.url = host.serve("/empty.m3u", "audio/x-mpegurl", "#EXTM3U\n".getBytes(StandardCharsets.UTF_8));
        TextView status = (TextView) screen.findViewById(R.id.status);
        tracks(screen).getChildAt(0).performClick();
        host.runUntil(() -> status.getText().toString().contains("No entry"));
        assertEquals(status.getText().toString(), ShadowToast.getTextOfLatestToast());

        // The renamed path is never served, so the fetch fails and the status reads "Unable to
        // download".
        track.url = track.url.replace("empty", "missing");
        tracks(screen).getChildAt(0).performClick();
        host.runUntil(() -> status.getText().toString().contains("Unable to download"));
        // No player was created in the whole test, since neither link yielded an entry.
        assertTrue(players.isEmpty());
    }

    @Test
    public void trackInfoShowsProgressThenFillsDialogTwo()
    {
        AudioplayerActivity screen = host.open(AudioplayerActivity.class);
        AudioItem track = screen.getCurrentPlaylist().tracks.get(0);
        // Metadata is keyed by a DataSource built with an empty header map, the same form every
        // retriever lookup in these tests uses.
        DataSource source = DataSource.toDataSource(track.url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "64000");
        tracks(screen).getChildAt(0).findViewById(R.id.info).performClick();
        // The progress dialog is up at once, before the background lookup answers.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        host.runUntil(() -> screen.trackInfoReady);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        String message = shadowOf(dialog).getMessage().toString();
        // The message is the failure text, so a failed check shows what the dialog said.
        assertTrue(message, message.contains("Band") && message.contains("64000") && message.contains(track.url));
    }

    @Test
    public void unknownTrackGivesBlankInfoAndAnUnreadableOneAToast()
    {
        AudioplayerActivity screen = host.open(AudioplayerActivity.class);
        // A stale value is seeded so the blank result below proves the lookup cleared it.
        screen.infoArtist = "old";
        // Track 1 has no metadata registered, so artist and title end blank.
        tracks(screen).getChildAt(1).findViewById(R.id.info).performClick();
        host.runUntil(() -> screen.trackInfoReady);
        assertEquals("", screen.infoArtist);
        assertEquals("", screen.infoTitle);

        AudioItem track = screen.getCurrentPlaylist().tracks.get(2);
        // The retriever throws for this source, and the screen answers with the
        // unable_to_get_track_info toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(track.url, new HashMap<String, String>()),
            new IllegalArgumentException("unreadable"));
        tracks(screen).getChildAt(2).findViewById(R.id.info).performClick();
        host.runUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noAnswerInTimeRunsTheFallbackAndALaterAnswerIsDropped() throws Exception
    {
        AudioplayerActivity screen = host.open(AudioplayerActivity.class);
        AudioItem track = screen.getCurrentPlaylist().tracks.get(0);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(track.url, new HashMap<String, String>()),
            MediaMetadataRetriever.METADATA_KEY_ARTIST, "Late");
        // Holding the main queue keeps the lookup's answer from being posted before the timeout
        synchronized (Looper.getMainLooper().getQueue()) {
            tracks(screen).getChildAt(0).findViewById(R.id.info).performClick();
            // Advancing the main clock by exactly the timeout fires the fallback while the
            // lookup's answer is still held back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AudioplayerActivity.TRACK_INFO_TIMEOUT_MILLIS));
        }
        // The fallback marks the info ready with a blank artist, fills the URL and still shows a
        // dialog.
        assertTrue(screen.trackInfoReady);
        assertEquals("", screen.infoArtist);
        assertEquals(track.url, screen.infoUrl);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        // The pause gives the lookup time to post its late answer; after the host runs it the
        // artist is still blank, so the late answer was dropped.
        Thread.sleep(200);
        host.run();
        assertEquals("", screen.infoArtist);
    }

    @Test
    public void downloaderParsesM3uAndPls()
    {
        DownloadResult m3u = new DownloadResult();
        // M3U with CRLF line ends, an #EXTINF line, a blank line and padding: only the two URLs
        // are kept, trimmed and in order.
        Downloader.parse("#EXTM3U\r\n#EXTINF:1,A\r\nhttp://h/a.mp3\r\n\r\n  http://h/b.mp3  \r\n", m3u);
        assertEquals(java.util.Arrays.asList("http://h/a.mp3", "http://h/b.mp3"), m3u.entries);
        DownloadResult pls = new DownloadResult();
        // PLS keeps only FileN values, matched case-blind and with spaces around '='; Title,
        // NumberOfEntries and Version lines add nothing.
        Downloader.parse("[playlist]\nNumberOfEntries=2\nFile1=http://h/a.mp3\nTitle1=A\nfile2 = http://h/b.mp3\nVersion=2\n", pls);
        assertEquals(java.util.Arrays.asList("http://h/a.mp3", "http://h/b.mp3"), pls.entries);
    }
}
