package com.norterio.mckekeleutozen;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player service: the screens bind to it and send it play, pause, stop, previous and next.
 * Only its start is here (the playback states and the playlist managers' hooks); the player itself
 * is still to be written on top of this class.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** A manager loaded a saved playlist (on the manager's worker thread; may be null). */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /** A manager expanded a playlist from its resources; it passes the unexpanded one. */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
