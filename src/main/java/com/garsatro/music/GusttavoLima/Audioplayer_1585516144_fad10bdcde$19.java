/*
 * Removes the activity's dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.garsatro.music.GusttavoLima;

import android.widget.Toast;

final class Audioplayer_1585516144_fad10bdcde$19 implements Runnable {
	final Audioplayer_1585516144_fad10bdcde activity;

	Audioplayer_1585516144_fad10bdcde$19(Audioplayer_1585516144_fad10bdcde parent) {
		activity = parent;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
