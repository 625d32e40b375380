/*
 * Runnable that fills the owner's info fields with only the item's title and URL, leaving the rest
 * blank, and shows dialog 2. Unlike the result listener, it calls prepareTrackInfoDialog before
 * the fields are set.
 */
package com.garsatro.music.GusttavoLima;

final class Audioplayer_1585517535_6ac562238c$18 implements Runnable {

	final Audioplayer_1585517535_6ac562238c	owner;
	final AudioItem	item;

	Audioplayer_1585517535_6ac562238c$18(Audioplayer_1585517535_6ac562238c instance, AudioItem item) {
		this.owner = instance;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.finishTrackInfoRequest();
		owner.prepareTrackInfoDialog();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoUrl = item.url;
		owner.updateTrackInfo();
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}

}
