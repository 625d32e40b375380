/*
 * Fallback runnable for one AudioItem that shows dialog 2 with only the item's own title and
 * description, blanking artist, album, year and comment.
 */
package com.garsatro.music.GusttavoLima;

final class Audioplayer_1585516719_0ada30d92d$18 implements Runnable {
    final Audioplayer_1585516719_0ada30d92d owner;
    final AudioItem item;

    Audioplayer_1585516719_0ada30d92d$18(Audioplayer_1585516719_0ada30d92d owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.finishTrackInfoRequest();
        // Unlike the listener path, the dialog is prepared here before the info fields are filled.
        owner.prepareTrackInfoDialog();
        owner.infoTitle = this.item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoDescription = this.item.description;
        owner.updateTrackInfo();
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
