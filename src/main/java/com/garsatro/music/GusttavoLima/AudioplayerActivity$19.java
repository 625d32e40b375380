/*
 * Closes the pending dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.garsatro.music.GusttavoLima;

import android.widget.Toast;

final class AudioplayerActivity$19
    implements Runnable
{

    final AudioplayerActivity activity;

    @Override
    public final void run()
    {
        // This path leaves the activity's info fields and ready flag untouched.
        activity.removeDialog(3);
        // The pending dialog is removed before the message shows.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    AudioplayerActivity$19(AudioplayerActivity activity)
    {
        this.activity = activity;
    }
}
