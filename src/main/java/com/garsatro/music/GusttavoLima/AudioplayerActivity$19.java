package com.garsatro.music.GusttavoLima;

import android.widget.Toast;

final class AudioplayerActivity$19
    implements Runnable
{

    final AudioplayerActivity this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. The pending dialog is removed before the message shows.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    AudioplayerActivity$19(AudioplayerActivity activity)
    {
        this$0 = activity;
    }
}
