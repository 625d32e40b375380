/*
 * Fills in the hooks of AudioplayerActivity for one screen. The load intent, the action prefix and
 * the current playlist all come from the static methods of
 * Audioplayer_1585516423_2ccfb35833_PlaylistManager, so the activity holds no playlist itself.
 * Each remaining hook returns a new object of this screen's own classes, built with this activity
 * and, where one is given, the track.
 */
package com.garsatro.music.GusttavoLima;

import android.content.Intent;

/**
 * Player screen that shows and plays the playlist of Audioplayer_1585516423_2ccfb35833_PlaylistManager.
 * It differs from AudioplayerActivity only in its own inner classes and playlist manager.
 */
public class Audioplayer_1585516423_2ccfb35833 extends AudioplayerActivity
{
    @Override
    Intent createLoadIntent(String fileName)
    {
        return Audioplayer_1585516423_2ccfb35833_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getActionPrefix()
    {
        // This manager names its prefix method getPrefix, while the other screens' managers call
        // it getActionPrefix; the value is passed back unchanged.
        return Audioplayer_1585516423_2ccfb35833_PlaylistManager.getPrefix();
    }

    @Override
    Playlist getCurrentPlaylist()
    {
        return Audioplayer_1585516423_2ccfb35833_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist)
    {
        // The playlist is stored only through the manager, and the activity keeps no copy.
        Audioplayer_1585516423_2ccfb35833_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Downloader.PlaylistCallback createPlaylistCallback(AudioItem track)
    {
        return new Audioplayer_1585516423_2ccfb35833$16(this, track);
    }

    @Override
    ResultListener createTrackInfoListener(AudioItem track)
    {
        return new Audioplayer_1585516423_2ccfb35833$17(this, track);
    }

    @Override
    Runnable createTrackInfoTimeout(AudioItem track)
    {
        return new Audioplayer_1585516423_2ccfb35833$18(this, track);
    }

    @Override
    Runnable createTrackInfoFailure()
    {
        return new Audioplayer_1585516423_2ccfb35833$19(this);
    }
}
