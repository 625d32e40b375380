/*
 * Receives the outcome of a downloader playlist request for one audio item. Results go to the
 * activity's handleDownloadResult, and only error codes -3 and -1 store their message in the
 * activity's errorMessage.
 */
package com.garsatro.music.GusttavoLima;

final class Audioplayer_1585516144_fad10bdcde$16 implements Downloader.PlaylistCallback {
	final Audioplayer_1585516144_fad10bdcde activity;
	final AudioItem item;

	Audioplayer_1585516144_fad10bdcde$16(Audioplayer_1585516144_fad10bdcde parent,
			AudioItem item) {
		activity = parent;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		activity.handleDownloadResult(item, result);
	}

	@Override
	public final void onError(String message, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			activity.errorMessage = message;
		}
	}
}
