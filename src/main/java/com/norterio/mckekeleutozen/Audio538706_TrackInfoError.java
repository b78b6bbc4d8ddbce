/*
 * Closes Audio538706's dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.norterio.mckekeleutozen;

import android.widget.Toast;

final class Audio538706_TrackInfoError implements Runnable {
   final Audio538706 activity;

   Audio538706_TrackInfoError(Audio538706 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
