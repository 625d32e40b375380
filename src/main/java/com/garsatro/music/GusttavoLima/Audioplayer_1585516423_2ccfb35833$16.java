package com.garsatro.music.GusttavoLima;

/**
 * Download callback tied to one item, so the result is delivered to the outer class together with
 * that item.
 */
final class Audioplayer_1585516423_2ccfb35833$16
   implements Downloader.PlaylistCallback
{
   final Audioplayer_1585516423_2ccfb35833 outer;
   final AudioItem val$item;
   
   Audioplayer_1585516423_2ccfb35833$16(Audioplayer_1585516423_2ccfb35833 this$0, AudioItem audioItem)
   {
      this.outer = this$0;
      val$item = audioItem;
   }
   
   @Override
   public final void onResult(DownloadResult result)
   {
      outer.handleDownloadResult(val$item, result);
   }
   
   @Override
   public final void onError(String url, int contentLength)
   {
      // Only codes -3 and -1 record the message; other values are ignored.
      if((contentLength == -3) || (contentLength == -1))
      {
         outer.errorMessage = url;
      }
   }
}
