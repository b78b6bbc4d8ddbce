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
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio538696 outer;
}
