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
		// The duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
