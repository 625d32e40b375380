package com.garsatro.music.GusttavoLima;

final class Audioplayer_1585516423_2ccfb35833$18
   implements Runnable
{
   final Audioplayer_1585516423_2ccfb35833 outer;
   final AudioItem item;
   
   Audioplayer_1585516423_2ccfb35833$18(Audioplayer_1585516423_2ccfb35833 activity, AudioItem item)
   {
      this.outer = activity;
      this.item = item;
   }
   
   /**
    * Fallback with no track info, leaving only title and path set. Unlike the listener,
    * prepareTrackInfoDialog runs before the fields are filled.
    */
   @Override
   public final void run()
   {
      outer.removeDialog(3);
      outer.finishTrackInfoRequest();
      outer.prepareTrackInfoDialog();
      outer.infoTitle = item.title;
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoGenre = "";
      outer.infoComment = "";
      outer.infoUrl = item.url;
      outer.updateTrackInfo();
      outer.trackInfoReady = true;
      outer.showDialog(2);
   }
}
