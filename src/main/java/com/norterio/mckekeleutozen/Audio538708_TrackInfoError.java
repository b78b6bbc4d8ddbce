package com.norterio.mckekeleutozen;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a toast instead of the track info.
 */
final class Audio538708_TrackInfoError implements Runnable {
	
	final Audio538708 this$0;
	
	Audio538708_TrackInfoError(Audio538708 playlistactivity)  {
		this.this$0 = playlistactivity;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
