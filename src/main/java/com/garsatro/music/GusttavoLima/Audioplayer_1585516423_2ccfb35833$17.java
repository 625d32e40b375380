package com.garsatro.music.GusttavoLima;

final class Audioplayer_1585516423_2ccfb35833$17
   implements ResultListener
{
   final Audioplayer_1585516423_2ccfb35833 outer;
   final AudioItem val$item;
   
   Audioplayer_1585516423_2ccfb35833$17(Audioplayer_1585516423_2ccfb35833 this$0, AudioItem audioItem)
   {
      this.outer = this$0;
      val$item = audioItem;
   }
   
   /**
    * A null info blanks artist, album and genre. trackInfoReady is set after the display refresh
    * and before resetTrackState and showDialog(2).
    */
   @Override
   public final void onTrackInfo(TrackInfo ti)
   {
      outer.removeDialog(3);
      outer.dismissLoading();
      outer.trackTitle = val$item.title;
      if(ti != null)
      {
         outer.trackArtist = ti.artist;
         outer.trackAlbum = ti.album;
         outer.trackGenre = ti.genre;
      }
      else
      {
         outer.trackArtist = "";
         outer.trackAlbum = "";
         outer.trackGenre = "";
      }
      outer.trackComment = "";
      outer.trackPath = val$item.path;
      outer.refreshTrackDisplay();
      outer.trackInfoReady = true;
      outer.resetTrackState();
      outer.showDialog(2);
   }
}
