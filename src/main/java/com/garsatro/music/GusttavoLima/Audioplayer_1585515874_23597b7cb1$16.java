/*
 * A download callback tied to one player and one audio item. A result goes back to the player's
 * handleDownloadResult together with that item, and an error at most records its message on the
 * player.
 */
package com.garsatro.music.GusttavoLima;

final class Audioplayer_1585515874_23597b7cb1$16 implements Downloader.PlaylistCallback {
    final Audioplayer_1585515874_23597b7cb1 player;
    final AudioItem item;

    Audioplayer_1585515874_23597b7cb1$16(Audioplayer_1585515874_23597b7cb1 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
	public final void onResult(DownloadResult result) {
        player.handleDownloadResult(item, result);
    }

    @Override
	public final void onError(String message, int code) {
        // Only these error codes keep their message
        if (code == -3 || code == -1) {
            // This replaces any earlier errorMessage. Nothing else is done here, such as showing
            // the message or retrying.
            player.errorMessage = message;
        }
    }
}
