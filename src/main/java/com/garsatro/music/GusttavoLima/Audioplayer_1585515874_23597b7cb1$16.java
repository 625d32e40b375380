package com.garsatro.music.GusttavoLima;

/**
 * Hands a playlist download result back to the player together with the item it was requested for.
 */
final class Audioplayer_1585515874_23597b7cb1$16 implements Downloader.PlaylistCallback {
    final Audioplayer_1585515874_23597b7cb1 player;
    final AudioItem item;

    Audioplayer_1585515874_23597b7cb1$16(Audioplayer_1585515874_23597b7cb1 player, AudioItem audioitem) {
        this.player = player;
        item = audioitem;
    }

    @Override
	public final void onResult(DownloadResult dresult) {
        Audioplayer_1585515874_23597b7cb1.access$3300(player, item, dresult);
    }

    @Override
	public final void onError(String s, int i) {
        // Only these error codes keep their message
        if (i == -3 || i == -1) {
            player.errorMessage = s;
        }
    }
}
