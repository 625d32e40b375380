/*
 * Overrides only the four factory hooks of AudioplayerActivity. Each returns a new object of this
 * screen's own classes, built with this activity and, where one is given, the track. The load
 * intent, the action prefix and the current playlist are left to the base class.
 */
package com.garsatro.music.GusttavoLima;

/**
 * Player screen that shares AudioplayerPlaylistManager, whose actions carry this screen's name.
 * It differs from AudioplayerActivity only in its own inner classes.
 */
public class Audioplayer_1585516719_0ada30d92d extends AudioplayerActivity
{
    @Override
    Downloader.PlaylistCallback createPlaylistCallback(AudioItem track)
    {
        return new Audioplayer_1585516719_0ada30d92d$16(this, track);
    }

    @Override
    ResultListener createTrackInfoListener(AudioItem track)
    {
        return new Audioplayer_1585516719_0ada30d92d$17(this, track);
    }

    @Override
    Runnable createTrackInfoTimeout(AudioItem track)
    {
        return new Audioplayer_1585516719_0ada30d92d$18(this, track);
    }

    @Override
    Runnable createTrackInfoFailure()
    {
        return new Audioplayer_1585516719_0ada30d92d$19(this);
    }
}
