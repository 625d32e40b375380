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
		// Dialog 3 is removed before dialog 2 is shown at the end.
		activity.removeDialog(3);
		Audioplayer_1585516144_fad10bdcde.access$5300(activity);
		activity.infoTitle = item.title;
		// Info can be null; the fields are then blanked so no values from a previously shown track
		// remain.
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
		Audioplayer_1585516144_fad10bdcde.access$5100(activity);
		activity.trackInfoReady = true;
		Audioplayer_1585516144_fad10bdcde.access$5500(activity);
		activity.showDialog(2);
	}
}
