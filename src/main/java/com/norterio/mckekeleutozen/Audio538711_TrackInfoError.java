package com.norterio.mckekeleutozen;

import android.widget.Toast;

final class Audio538711_TrackInfoError
	implements Runnable
{
	final Audio538711 this$0;
	
	Audio538711_TrackInfoError(Audio538711 audio538711)
	{
		super();
		this$0 = audio538711;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Drops dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
