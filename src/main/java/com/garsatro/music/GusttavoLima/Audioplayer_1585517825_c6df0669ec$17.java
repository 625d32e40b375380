/*
 * Handles a track-info lookup: it closes dialog 3, ends the request, fills the activity's info
 * fields from the audio item and the result, and then shows dialog 2.
 */
package com.garsatro.music.GusttavoLima;

final class Audioplayer_1585517825_c6df0669ec$17 implements ResultListener {
  final Audioplayer_1585517825_c6df0669ec activity;
  final AudioItem audioItem;

  Audioplayer_1585517825_c6df0669ec$17(Audioplayer_1585517825_c6df0669ec activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }

  @Override
  public final void onResult(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    activity.finishTrackInfoRequest();
    activity.infoTitle = audioItem.title;
    if (trackInfo != null)
    {
      activity.infoArtist = trackInfo.artist;
      activity.infoAlbum = trackInfo.album;
      activity.infoGenre = trackInfo.genre;
    } else {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoGenre = "";
    }
    activity.infoComment = "";
    activity.infoDescription = audioItem.description;
    activity.updateTrackInfo();
    activity.trackInfoReady = true;
    // The dialog is prepared only after every field is set, so it is built from this item's
    // values.
    activity.prepareTrackInfoDialog();
    activity.showDialog(2);
  }
}
