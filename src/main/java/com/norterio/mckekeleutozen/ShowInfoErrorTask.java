/*
 * Runnable that removes dialog 3 and shows a long toast with the unable-to-get-track-info string.
 */
package com.norterio.mckekeleutozen;

import android.widget.Toast;

final class ShowInfoErrorTask implements Runnable {
    final Audio538709 audio;

    ShowInfoErrorTask(Audio538709 host_) {
        audio = host_;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(
                        audio,
                        R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG)
                .show();
    }
}
