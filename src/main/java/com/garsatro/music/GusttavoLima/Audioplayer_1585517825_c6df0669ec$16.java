/*
 * Callback that passes a download result for the audio item captured at construction to the
 * activity's handler, and stores the error message in the activity when an error arrives.
 */
package com.garsatro.music.GusttavoLima;

final class Audioplayer_1585517825_c6df0669ec$16 implements Downloader.PlaylistCallback {
  final Audioplayer_1585517825_c6df0669ec activity;
  final AudioItem audioItem;

  Audioplayer_1585517825_c6df0669ec$16(Audioplayer_1585517825_c6df0669ec activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }

  @Override
  public final void onResult(DownloadResult result)
  {
    // The item is passed along with the result so the activity knows which download finished.
    activity.handleDownloadResult(audioItem, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only result codes -3 and -1 record the message. All other codes are ignored here.
    if (code == -3 || code == -1)
    {
      activity.errorMessage = message;
    }
  }
}
