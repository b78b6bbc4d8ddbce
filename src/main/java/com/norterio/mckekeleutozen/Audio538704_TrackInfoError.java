/*
 * Closes Audio538704's dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.norterio.mckekeleutozen;

import android.widget.Toast;

final class Audio538704_TrackInfoError implements Runnable {

    final Audio538704 audio;

    Audio538704_TrackInfoError(final Audio538704 parentActivity)
    {
        audio = parentActivity;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
