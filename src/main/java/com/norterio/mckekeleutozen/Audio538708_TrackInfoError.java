/*
 * When run, removes dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.norterio.mckekeleutozen;

import android.widget.Toast;

final class Audio538708_TrackInfoError implements Runnable {
	
	final Audio538708 owner;
	
	Audio538708_TrackInfoError(Audio538708 playlistactivity)  {
		this.owner = playlistactivity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
