/*
 * Track-info listener bound to one activity and one AudioItem: it fills the activity's info fields
 * from the returned TrackInfo and the item, refreshes them, and swaps dialog 3 for dialog 2.
 */
package com.garsatro.music.GusttavoLima;

final class Audioplayer_1585516423_2ccfb35833$17
   implements ResultListener
{
   final Audioplayer_1585516423_2ccfb35833 outer;
   final AudioItem item;
   
   Audioplayer_1585516423_2ccfb35833$17(Audioplayer_1585516423_2ccfb35833 activity, AudioItem item)
   {
      this.outer = activity;
      this.item = item;
   }
   
   /**
    * A null info blanks artist, album and genre. trackInfoReady is set after the display refresh
    * and before prepareTrackInfoDialog and showDialog(2).
    */
   @Override
   public final void onResult(TrackInfo ti)
   {
      outer.removeDialog(3);
      outer.finishTrackInfoRequest();
      outer.infoTitle = item.title;
      if(ti != null)
      {
         outer.infoArtist = ti.artist;
         outer.infoAlbum = ti.album;
         outer.infoGenre = ti.genre;
      }
      else
      {
         outer.infoArtist = "";
         outer.infoAlbum = "";
         outer.infoGenre = "";
      }
      // The comment is always blank and the URL always comes from the item, whatever ti holds.
      outer.infoComment = "";
      outer.infoUrl = item.url;
      outer.updateTrackInfo();
      outer.trackInfoReady = true;
      outer.prepareTrackInfoDialog();
      outer.showDialog(2);
   }
}
