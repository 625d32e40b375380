package com.garsatro.music.GusttavoLima;

final class Audioplayer_1585517825_c6df0669ec$16 implements Downloader.PlaylistCallback {
  final Audioplayer_1585517825_c6df0669ec activity;
  final AudioItem audioItem;

  Audioplayer_1585517825_c6df0669ec$16(Audioplayer_1585517825_c6df0669ec activity, AudioItem audioitem)
  {
    super();
    this.activity = activity;
    this.audioItem = audioitem;
  }

  @Override
  public final void onResult(DownloadResult result)
  {
    Audioplayer_1585517825_c6df0669ec.access$3300(activity, audioItem, result);
  }

  @Override
  public final void onError(String uri, int resultCode)
  {
    // Only result codes -3 and -1 record the uri. All other codes are ignored here.
    if (resultCode == -3 || resultCode == -1)
    {
      activity.errorMessage = uri;
    }
  }
}
