/*
 * Download callback bound to one activity and one AudioItem: results go to the activity's
 * handleDownloadResult together with that item, and some errors store their message in the
 * activity's errorMessage.
 */
package com.garsatro.music.GusttavoLima;

final class Audioplayer_1585516423_2ccfb35833$16
   implements Downloader.PlaylistCallback
{
   final Audioplayer_1585516423_2ccfb35833 outer;
   final AudioItem item;
   
   Audioplayer_1585516423_2ccfb35833$16(Audioplayer_1585516423_2ccfb35833 activity, AudioItem item)
   {
      this.outer = activity;
      this.item = item;
   }
   
   @Override
   public final void onResult(DownloadResult result)
   {
      outer.handleDownloadResult(item, result);
   }
   
   @Override
   public final void onError(String message, int code)
   {
      // Only codes -3 and -1 record the message; other values are ignored.
      if((code == -3) || (code == -1))
      {
         outer.errorMessage = message;
      }
   }
}
