/*
 * Fallback that fills the player's track info from the item alone, with every other field blank,
 * then marks it ready and shows dialog 2 in place of a looked-up result.
 */
package com.garsatro.music.GusttavoLima;

final class Audioplayer_1585515874_23597b7cb1$18 implements Runnable {
    final Audioplayer_1585515874_23597b7cb1 player;
    final AudioItem item;

    Audioplayer_1585515874_23597b7cb1$18(Audioplayer_1585515874_23597b7cb1 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.finishTrackInfoRequest();
        // Unlike the result listener, this prepares the dialog before the info fields are filled
        // in.
        player.prepareTrackInfoDialog();
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoGenre = "";
        player.infoComment = "";
        player.infoUrl = item.url;
        player.updateTrackInfo();
        player.trackInfoReady = true;
        player.showDialog(2);
    }
}
