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
   public final void onDownloaded(DownloadResult result)
   {
      outer.onDownloadResult(val$item, result);
   }
   
   @Override
   public final void onInfo(String url, int contentLength)
   {
      // Only content lengths -3 and -1 record the URL; other values are ignored.
      if((contentLength == -3) || (contentLength == -1))
      {
         outer.lastUrl = url;
      }
   }
}
