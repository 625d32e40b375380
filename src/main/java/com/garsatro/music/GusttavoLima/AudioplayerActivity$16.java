/*
 * Callback tied to one activity and one track. A finished download goes to the activity's
 * handleDownloadResult, while an error at most updates the activity's errorMessage.
 */
package com.garsatro.music.GusttavoLima;

final class AudioplayerActivity$16
    implements Downloader.PlaylistCallback
{

    final AudioplayerActivity activity;
    final AudioItem track;

    @Override
    public final void onResult(DownloadResult result)
    {
        // The track passed in at construction tells the activity which item this result belongs
        // to.
        activity.handleDownloadResult(track, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        // only these codes keep the message
        if (code == -3 || code == -1)
        {
            // For any other code the message is dropped and nothing else happens.
            activity.errorMessage = message;
        }
    }

    AudioplayerActivity$16(AudioplayerActivity activity, AudioItem track)
    {
        this.activity = activity;
        this.track = track;
    }
}
