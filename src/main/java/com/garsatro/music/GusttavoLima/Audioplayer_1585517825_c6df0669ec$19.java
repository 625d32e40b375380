/*
 * Reports a failed track-info lookup by taking down the pending dialog and showing the user a
 * message from a string resource.
 */
package com.garsatro.music.GusttavoLima;

import android.widget.Toast;

final class Audioplayer_1585517825_c6df0669ec$19
        implements Runnable
{

  final Audioplayer_1585517825_c6df0669ec activity;

  Audioplayer_1585517825_c6df0669ec$19(Audioplayer_1585517825_c6df0669ec activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    // Closes dialog 3 and shows a long toast.
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
