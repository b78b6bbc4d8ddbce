/*
 * Reports a failed track info lookup to the user with a long toast, using the activity as the
 * toast's context.
 */
package com.norterio.mckekeleutozen;

import android.widget.Toast;

final class Audio538700_TrackInfoError implements Runnable {

    final Audio538700 audio;

    Audio538700_TrackInfoError(Audio538700 audiov) {
        super();
        audio = audiov;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Dialog 3 is dismissed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
