/*
 * Reads the player type from the app's private preferences file, falling back to STREAM when no
 * value is stored.
 */
package com.norterio.mckekeleutozen;

import android.content.Context;

/** The player settings the screens read. */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences("com.norterio.mckekeleutozen.PodcastPreferences", Context.MODE_PRIVATE)
            .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
