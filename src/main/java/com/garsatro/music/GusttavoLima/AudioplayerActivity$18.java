/*
 * Shows the track-info dialog with only the bitrate and URL of the held track; title, artist,
 * album and comment are left empty.
 */
package com.garsatro.music.GusttavoLima;

final class AudioplayerActivity$18
    implements Runnable
{

    final AudioItem track;
    final AudioplayerActivity activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.finishTrackInfoRequest();
        // Unlike the result callback, this path prepares the dialog before the fields are written.
        activity.prepareTrackInfoDialog();
        activity.infoBitrate = track.bitrate;
        activity.infoTitle = "";
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoComment = "";
        activity.infoUrl = track.url;
        activity.updateTrackInfo();
        // As in the result path, the flag is set after all fields and before dialog 2 appears.
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }

    AudioplayerActivity$18(AudioplayerActivity activity, AudioItem track)
    {
        this.activity = activity;
        this.track = track;
    }
}
