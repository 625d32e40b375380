/*
 * Failure path for a track-info request: it removes the activity's dialog 3 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.garsatro.music.GusttavoLima;

import android.widget.Toast;

final class Audioplayer_1585516423_2ccfb35833$19
   implements Runnable
{
   final Audioplayer_1585516423_2ccfb35833 outer;
   
   Audioplayer_1585516423_2ccfb35833$19(Audioplayer_1585516423_2ccfb35833 activity)
   {
      this.outer = activity;
   }
   
   @Override
   public final void run()
   {
      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
