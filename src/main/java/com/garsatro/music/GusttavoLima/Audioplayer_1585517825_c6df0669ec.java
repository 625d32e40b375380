/*
 * Fills in the hooks of AudioplayerActivity for one screen. The load intent, the action prefix and
 * the current playlist all come from the static methods of
 * Audioplayer_1585517825_c6df0669ec_PlaylistManager, so the activity holds no playlist itself.
 * Each remaining hook returns a new object of this screen's own classes, built with this activity
 * and, where one is given, the track.
 */
package com.garsatro.music.GusttavoLima;

import android.content.Intent;

/**
 * Player screen that shows and plays the playlist of Audioplayer_1585517825_c6df0669ec_PlaylistManager.
 * It differs from AudioplayerActivity only in its own inner classes and playlist manager.
 */
public class Audioplayer_1585517825_c6df0669ec extends AudioplayerActivity
{
    @Override
    Intent createLoadIntent(String fileName)
    {
        // This manager names its intent builder newLoadIntent. It receives this activity as the
        // context, and the file name unchanged.
        return Audioplayer_1585517825_c6df0669ec_PlaylistManager.newLoadIntent(this, fileName);
    }

    @Override
    String getActionPrefix()
    {
        return Audioplayer_1585517825_c6df0669ec_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist()
    {
        return Audioplayer_1585517825_c6df0669ec_PlaylistManager.getPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist)
    {
        // The manager's methods here are named getPlaylist and setPlaylist, and the activity keeps
        // no copy of the playlist.
        Audioplayer_1585517825_c6df0669ec_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    Downloader.PlaylistCallback createPlaylistCallback(AudioItem track)
    {
        return new Audioplayer_1585517825_c6df0669ec$16(this, track);
    }

    @Override
    ResultListener createTrackInfoListener(AudioItem track)
    {
        return new Audioplayer_1585517825_c6df0669ec$17(this, track);
    }

    @Override
    Runnable createTrackInfoTimeout(AudioItem track)
    {
        return new Audioplayer_1585517825_c6df0669ec$18(this, track);
    }

    @Override
    Runnable createTrackInfoFailure()
    {
        return new Audioplayer_1585517825_c6df0669ec$19(this);
    }
}
