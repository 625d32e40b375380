/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the owner as the Context.
 */
package com.garsatro.music.GusttavoLima;

import android.widget.Toast;

final class Audioplayer_1585517535_6ac562238c$19 implements Runnable {

	final Audioplayer_1585517535_6ac562238c	owner;

	Audioplayer_1585517535_6ac562238c$19(Audioplayer_1585517535_6ac562238c instance) {
		this.owner = instance;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
