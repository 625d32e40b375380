/*
 * Handles a track-info result for one item. It dismisses dialog 3, finishes the request, fills the
 * player's info fields from the item and the result, then marks the info ready and shows dialog 2.
 */
package com.garsatro.music.GusttavoLima;

final class Audioplayer_1585515874_23597b7cb1$17 implements ResultListener {
    final Audioplayer_1585515874_23597b7cb1 player;
    final AudioItem item;

    Audioplayer_1585515874_23597b7cb1$17(Audioplayer_1585515874_23597b7cb1 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo tinfo) {
        player.removeDialog(3);
        player.finishTrackInfoRequest();
        player.infoTitle = item.title;
        // A null result leaves the artist, album and genre as empty strings rather than null.
        if (tinfo != null) {
            player.infoArtist = tinfo.artist;
            player.infoAlbum = tinfo.album;
            player.infoGenre = tinfo.genre;
        } else {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
        }
        player.infoComment = "";
        player.infoUrl = item.url;
        player.updateTrackInfo();
        // The ready flag is set before dialog 2 is prepared and shown, so both calls run with the
        // flag already true.
        player.trackInfoReady = true;
        player.prepareTrackInfoDialog();
        player.showDialog(2);
    }
}
