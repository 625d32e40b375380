/*
 * Track-info listener for one item. It closes dialog 3, ends the pending request, fills the
 * owner's info fields, leaving artist, album and year blank when info is null and the comment
 * always blank, then marks the info ready and shows dialog 2.
 */
package com.garsatro.music.GusttavoLima;

final class Audioplayer_1585517535_6ac562238c$17 implements ResultListener {

	final Audioplayer_1585517535_6ac562238c	owner;
	final AudioItem	item;

	Audioplayer_1585517535_6ac562238c$17(Audioplayer_1585517535_6ac562238c instance, AudioItem item) {
		this.owner = instance;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo info) {
		owner.removeDialog(3);
		owner.finishTrackInfoRequest();
		owner.infoTitle = item.title;
		if (info != null) {
			owner.infoArtist = info.artist;
			owner.infoAlbum = info.album;
			owner.infoYear = info.year;
		}
		else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoComment = "";
		owner.infoUrl = item.url;
		owner.updateTrackInfo();
		owner.trackInfoReady = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

}
