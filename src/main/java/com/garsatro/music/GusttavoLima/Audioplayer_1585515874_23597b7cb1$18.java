package com.garsatro.music.GusttavoLima;

final class Audioplayer_1585515874_23597b7cb1$18 implements Runnable {
    final Audioplayer_1585515874_23597b7cb1 player;
    final AudioItem item;

    Audioplayer_1585515874_23597b7cb1$18(Audioplayer_1585515874_23597b7cb1 player, AudioItem audioitem) {
        this.player = player;
        item = audioitem;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Audioplayer_1585515874_23597b7cb1.access$5300(player);
        Audioplayer_1585515874_23597b7cb1.access$5500(player);
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoGenre = "";
        player.infoComment = "";
        player.infoUrl = item.url;
        Audioplayer_1585515874_23597b7cb1.access$5100(player);
        player.trackInfoReady = true;
        player.showDialog(2);
    }
}
