package com.garsatro.music.GusttavoLima;

/**
 * Fallback when no track info arrives. It fills the same fields as the track-info listener, with
 * all text left blank, before showing dialog 2.
 */
final class AudioplayerActivity$18
    implements Runnable
{

    final AudioItem track;
    final AudioplayerActivity this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        AudioplayerActivity.access$5300(this$0);
        AudioplayerActivity.access$5500(this$0);
        this$0.infoBitrate = track.bitrate;
        this$0.infoTitle = "";
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoComment = "";
        this$0.infoUrl = track.url;
        AudioplayerActivity.access$5100(this$0);
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }

    AudioplayerActivity$18(AudioplayerActivity activity, AudioItem track1)
    {
        this$0 = activity;
        track = track1;
    }
}
