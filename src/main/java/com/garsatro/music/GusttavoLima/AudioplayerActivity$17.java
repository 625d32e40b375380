/*
 * Fills the activity's track-info fields when a track-info request returns, then shows dialog 2.
 * Bitrate and URL always come from the held track. Title, artist and album come from the result,
 * or are set to empty strings when the result is null.
 */
package com.garsatro.music.GusttavoLima;

final class AudioplayerActivity$17
    implements ResultListener
{

    final AudioItem track;
    final AudioplayerActivity activity;

    @Override
    public final void onResult(TrackInfo trackInfo)
    {
        // Dialog 3 is removed and the request finished before any field is written.
        activity.removeDialog(3);
        activity.finishTrackInfoRequest();
        activity.infoBitrate = track.bitrate;
        if (trackInfo != null)
        {
            activity.infoTitle = trackInfo.title;
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
        } else
        {
            activity.infoTitle = "";
            activity.infoArtist = "";
            activity.infoAlbum = "";
        }
        // The comment is cleared on both branches, because the result never supplies one here.
        activity.infoComment = "";
        activity.infoUrl = track.url;
        activity.updateTrackInfo();
        // trackInfoReady is set only after every info field is filled.
        activity.trackInfoReady = true;
        // Here the dialog is prepared only after every field and the ready flag are set.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    AudioplayerActivity$17(AudioplayerActivity activity, AudioItem track)
    {
        this.activity = activity;
        this.track = track;
    }
}
