/*
 * Track info listener for one AudioItem: it closes dialog 3, ends the pending request, fills the
 * owner's info fields, marks them ready and shows dialog 2.
 */
package com.garsatro.music.GusttavoLima;

final class Audioplayer_1585516719_0ada30d92d$17 implements ResultListener {
    final Audioplayer_1585516719_0ada30d92d owner;
    final AudioItem item;

    Audioplayer_1585516719_0ada30d92d$17(Audioplayer_1585516719_0ada30d92d owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.finishTrackInfoRequest();
        owner.infoTitle = this.item.title;
        // A null result still gives a usable dialog: title and description come from the item, and
        // artist, album and year are blanked.
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoDescription = this.item.description;
        // The fields are filled before updateTrackInfo and prepareTrackInfoDialog so both see the
        // new values, and trackInfoReady is set before dialog 2 is shown.
        owner.updateTrackInfo();
        owner.trackInfoReady = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
