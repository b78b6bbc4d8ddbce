/*
 * Posted to the activity to remove dialog 3 and show a long toast saying track info could not be
 * fetched.
 */
package com.norterio.mckekeleutozen;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio538715 activity;

	TrackInfoErrorRunnable(Audio538715 pt) {
		activity = pt;
	}
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
