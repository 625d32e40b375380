package com.garsatro.music.GusttavoLima;

/**
 * Receives the result of a track info lookup on the main thread.
 */
interface ResultListener
{
    /**
     * Called with the track info found.
     * @param trackInfo The track info, or null if the reader knew nothing about the track.
     */
    void onResult(TrackInfo trackInfo);
}
