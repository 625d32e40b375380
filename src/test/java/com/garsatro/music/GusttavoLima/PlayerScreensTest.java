/*
 * Runs one parameterised case per player screen class, each against its own AppHost. The case
 * first checks that the screen has a launcher entry of its own. It then opens the screen and
 * compares its track list with its playlist and its saved playlist file. Finally it drives two
 * taps: the info button, whose artist comes from a metadata shadow, and a row linking to a served
 * list, whose entry must reach the first recorded MediaPlayer. Class-name checks tie the info
 * listener and the playlist callback to anonymous classes declared in the screen class itself.
 */
package com.garsatro.music.GusttavoLima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Each of the six other player screens, reached through its own launcher entry, shows its
 * playlist through its own manager and answers through its own inner classes.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreensTest
{
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        List<Object[]> screens = new ArrayList<>();
        for (Class<?> type : Arrays.asList(Audioplayer_1585515874_23597b7cb1.class, Audioplayer_1585516144_fad10bdcde.class,
                Audioplayer_1585516423_2ccfb35833.class, Audioplayer_1585516719_0ada30d92d.class,
                Audioplayer_1585517535_6ac562238c.class, Audioplayer_1585517825_c6df0669ec.class)) {
            // The simple name fills {0} in each case's name, and the class is passed on to the
            // constructor.
            screens.add(new Object[] {type.getSimpleName(), type});
        }
        return screens;
    }

    private final Class<? extends AudioplayerActivity> type;
    private final AppHost host = new AppHost();

    public PlayerScreensTest(String name, Class<? extends AudioplayerActivity> type)
    {
        this.type = type;
    }

    @After
    public void tearDown()
    {
        host.stop();
    }

    @Test
    public void showsItsPlaylistAndAnswersThroughItsOwnClasses() throws Exception
    {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        // The match is on the full class name, so each screen has to be declared with its own
        // launcher entry.
        assertTrue(host.app.getPackageManager().queryIntentActivities(main, 0).stream()
            .anyMatch(entry -> entry.activityInfo.name.equals(type.getName())));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every MediaPlayer created from here on, so the last step can wait
        // for playback and read its data source.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        AudioplayerActivity screen = host.open(type);
        Playlist playlist = screen.getCurrentPlaylist();
        RecyclerView list = AudioplayerActivityTest.tracks(screen);
        assertEquals(host.app.getResources().getStringArray(R.array.playlist_titles).length, list.getAdapter().getItemCount());
        assertSame(playlist.tracks.get(0), ((AudioplayerActivity.TrackHolder) list.findViewHolderForAdapterPosition(0)).track);
        // The saved playlist file is named after the screen's simple name, so each screen writes a
        // file of its own.
        assertTrue(host.app.getFileStreamPath(type.getSimpleName() + ".playlist").exists());

        AudioItem track = playlist.tracks.get(0);
        // The metadata is keyed by the track URL with an empty header map, so a retriever reading
        // that URL reports Band as the artist.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(track.url, new HashMap<String, String>()),
            MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        // A class name of the form screen class plus $17 belongs to an anonymous class declared
        // inside the screen class, not in AudioplayerActivity.
        assertEquals(type.getName() + "$17", screen.createTrackInfoListener(track).getClass().getName());
        list.getChildAt(0).findViewById(R.id.info).performClick();
        // The click only starts the lookup, so the host is driven until the screen sets
        // trackInfoReady.
        host.runUntil(() -> screen.trackInfoReady);
        assertEquals("Band", screen.infoArtist);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Band"));

        String entry = AudioplayerActivityTest.linkToServedList(host, playlist.tracks.get(1));
        assertEquals(type.getName() + "$16", screen.createPlaylistCallback(track).getClass().getName());
        list.getChildAt(1).performClick();
        host.runUntil(() -> !players.isEmpty());
        assertEquals(DataSource.toDataSource(entry), players.get(0).getDataSource());
    }
}
