package com.garsatro.music.GusttavoLima;

/**
 * Callback tied to one track; that track is passed back to the activity together with the download
 * result.
 */
final class AudioplayerActivity$16
    implements Downloader.PlaylistCallback
{

    final AudioplayerActivity this$0;
    final AudioItem track;

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
        AudioplayerActivity.access$3300(this$0, track, downloadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // only these codes keep the message
        if (i == -3 || i == -1)
        {
            // Only codes -3 and -1 store the message; any other code leaves errorMessage as it
            // was.
            this$0.errorMessage = s;
        }
    }

    AudioplayerActivity$16(AudioplayerActivity activity, AudioItem track1)
    {
        this$0 = activity;
        track = track1;
    }
}
