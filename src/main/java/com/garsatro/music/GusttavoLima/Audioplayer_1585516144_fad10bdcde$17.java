/*
 * Fills the activity's track info fields when a lookup returns, then shows dialog 2. Title and URL
 * come from the item; artist, album and genre come from the result, or are empty when it is null.
 */
package com.garsatro.music.GusttavoLima;

final class Audioplayer_1585516144_fad10bdcde$17 implements ResultListener {
	final Audioplayer_1585516144_fad10bdcde activity;
	final AudioItem item;

	Audioplayer_1585516144_fad10bdcde$17(Audioplayer_1585516144_fad10bdcde parent,
			AudioItem item) {
		activity = parent;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo info) {
		activity.removeDialog(3);
		activity.finishTrackInfoRequest();
		activity.infoTitle = item.title;
		if (info != null) {
			activity.infoArtist = info.artist;
			activity.infoAlbum = info.album;
			activity.infoGenre = info.genre;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		activity.infoComment = "";
		activity.infoUrl = item.url;
		activity.updateTrackInfo();
		activity.trackInfoReady = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
