/*
 * Runnable tied to one owner activity that, when run, ends a track-info lookup by reporting its
 * failure.
 */
package com.norterio.mckekeleutozen;

import android.widget.Toast;

final class Audio538711_TrackInfoError
	implements Runnable
{
	/**
	 * The owner also serves as the Context for the toast.
	 */
	final Audio538711 owner;
	
	Audio538711_TrackInfoError(Audio538711 audio538711)
	{
		super();
		owner = audio538711;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Drops dialog 3 and shows a long toast.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
