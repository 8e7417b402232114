/*
 * Removes the player's loading dialog and shows a long toast saying track information could not be
 * obtained.
 */
package com.RalteVik;

import android.widget.Toast;

final class PlayerToastRunnable implements Runnable {
    final Audioplayer_1597660238_9df0a46c20 owner;

    PlayerToastRunnable (Audioplayer_1597660238_9df0a46c20 owner) {
        this.owner = owner;
    }

    @Override
    public final void run () {
        this.owner.removeDialog(PlayerActivity.DIALOG_LOADING);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
