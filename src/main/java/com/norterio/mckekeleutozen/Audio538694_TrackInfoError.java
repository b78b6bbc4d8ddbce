/*
 * Ends a track-info wait in failure; unlike the callback and fallback, it sets no track-info
 * fields and never opens dialog 2.
 */
package com.norterio.mckekeleutozen;

import android.widget.Toast;

final class Audio538694_TrackInfoError implements Runnable {
   final Audio538694 owner;

   Audio538694_TrackInfoError(Audio538694 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      // Closes dialog 3 and shows a long toast.
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
