/*
 * Ends a track-info wait in failure: drops dialog 3 and shows a long toast, without filling
 * track-info fields or opening dialog 2.
 */
package com.norterio.mckekeleutozen;

import android.widget.Toast;

final class Audio538696_TrackInfoError
    implements Runnable
{

    Audio538696_TrackInfoError(Audio538696 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio538696 outer;
}
