/*
 * Shows dialog 2 for an item with only its title and URL filled in, and every other info field
 * left empty.
 */
package com.garsatro.music.GusttavoLima;

final class Audioplayer_1585516144_fad10bdcde$18 implements Runnable {
	final Audioplayer_1585516144_fad10bdcde activity;
	final AudioItem item;

	Audioplayer_1585516144_fad10bdcde$18(Audioplayer_1585516144_fad10bdcde parent,
			AudioItem item) {
		activity = parent;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.finishTrackInfoRequest();
		// Unlike the result listener, this prepares the dialog before the fields are filled.
		activity.prepareTrackInfoDialog();
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoUrl = item.url;
		activity.updateTrackInfo();
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}
}
