/*
 * Fallback that shows track info using only the audio item's title and description, with the
 * artist, album, genre and comment fields blank, and then opens dialog 2 in the same way as a real
 * result would.
 */
package com.garsatro.music.GusttavoLima;

final class Audioplayer_1585517825_c6df0669ec$18
  implements Runnable
{

  final Audioplayer_1585517825_c6df0669ec activity;
  final AudioItem audioItem;

  Audioplayer_1585517825_c6df0669ec$18(Audioplayer_1585517825_c6df0669ec activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.finishTrackInfoRequest();
    activity.prepareTrackInfoDialog();
    activity.infoTitle = audioItem.title;
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoGenre = "";
    activity.infoComment = "";
    activity.infoDescription = audioItem.description;
    activity.updateTrackInfo();
    // The ready flag is set before the dialog is shown, as in the result listener.
    activity.trackInfoReady = true;
    activity.showDialog(2);
  }
}
