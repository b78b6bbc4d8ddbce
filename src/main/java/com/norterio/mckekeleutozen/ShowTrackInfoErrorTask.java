/*
 * Closes the track-info progress dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.norterio.mckekeleutozen;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable
{
	final Audio538714 owner;
	
	ShowTrackInfoErrorTask(Audio538714 audio)
	{
		owner = audio;		
	}
	
	@Override
	public final void run() 
	{
		// dialog 3: track info progress
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
