package com.norterio.mckekeleutozen;

import android.widget.Toast;

/**
 * Closes the waiting dialog and tells the user that the track info could not be retrieved.
 */
final class ShowTrackInfoErrorRunnable implements Runnable {
	
	final Audio538698 owner;
	
	ShowTrackInfoErrorRunnable(Audio538698 audio) {
		owner = audio;
	}

	/**
	 * Toast.makeText needs a thread with a Looper, so run this on the owner's main thread.
	 */
	@Override
    public final void run() {
		owner.removeDialog( 3 );
		Toast.makeText( owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
    }
	
}
