/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be obtained. No track-info
 * fields or ready flag are changed.
 */
package com.garsatro.music.GusttavoLima;

import android.widget.Toast;

final class Audioplayer_1585515874_23597b7cb1$19 implements Runnable {
    final Audioplayer_1585515874_23597b7cb1 player;

    Audioplayer_1585515874_23597b7cb1$19(Audioplayer_1585515874_23597b7cb1 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
