/*
 * Download callback bound to one player and one AudioItem: each result goes to
 * handleDownloadResult for that item, while an error only records its message on the owner when
 * the code is -3 or -1.
 */
package com.garsatro.music.GusttavoLima;

final class Audioplayer_1585517535_6ac562238c$16 implements Downloader.PlaylistCallback {

	final Audioplayer_1585517535_6ac562238c	owner;
	final AudioItem	item;

	Audioplayer_1585517535_6ac562238c$16(Audioplayer_1585517535_6ac562238c instance, AudioItem item) {
		this.owner = instance;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		owner.handleDownloadResult(item, result);
	}

	@Override
	public final void onError(String message, int code) {
		if ((code == -3) || (code == -1)) {
			owner.errorMessage = message;
		}
	}

}
