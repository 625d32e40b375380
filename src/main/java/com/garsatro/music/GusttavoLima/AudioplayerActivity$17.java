package com.garsatro.music.GusttavoLima;

final class AudioplayerActivity$17
    implements ResultListener
{

    final AudioItem track;
    final AudioplayerActivity this$0;

    @Override
    public final void onResult(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        AudioplayerActivity.access$5300(this$0);
        this$0.infoBitrate = track.bitrate;
        // A null result still opens the info dialog, with empty title, artist and album.
        if (trackinfo != null)
        {
            this$0.infoTitle = trackinfo.title;
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
        } else
        {
            this$0.infoTitle = "";
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
        }
        this$0.infoComment = "";
        // Bitrate and source URL always come from the track, not from the lookup.
        this$0.infoUrl = track.url;
        AudioplayerActivity.access$5100(this$0);
        // trackInfoReady is set only after every info field is filled.
        this$0.trackInfoReady = true;
        AudioplayerActivity.access$5500(this$0);
        this$0.showDialog(2);
    }

    AudioplayerActivity$17(AudioplayerActivity activity, AudioItem track1)
    {
        this$0 = activity;
        track = track1;
    }
}
