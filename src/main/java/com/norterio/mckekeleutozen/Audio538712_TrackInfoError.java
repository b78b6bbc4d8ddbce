/*
 * Closes the owner's dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.norterio.mckekeleutozen;

import android.widget.Toast;

final class Audio538712_TrackInfoError implements Runnable {
    final Audio538712 owner;

    Audio538712_TrackInfoError(Audio538712 audio538712) {
        owner = audio538712;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
