/*
 * Runnable that needs only the owner, which serves as the Context for a long Toast telling the
 * user that track info could not be obtained.
 */
package com.garsatro.music.GusttavoLima;

import android.widget.Toast;

final class Audioplayer_1585516719_0ada30d92d$19 implements Runnable {
    final Audioplayer_1585516719_0ada30d92d owner;

    Audioplayer_1585516719_0ada30d92d$19(Audioplayer_1585516719_0ada30d92d owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Removes dialog 3, then shows a toast.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
