/*
 * Binds to AudioService, hands it a two-track playlist and sends it commands as start intents. It
 * checks the state, now-playing and error broadcasts, the now-playing text and the playlist
 * position. Every media source plays for 1000 ms through the ShadowMediaPlayer media info
 * provider, so track ends and repeat modes can be reached by running the queued work. send clears
 * the recorded broadcasts first, so states() and last() see only what followed the latest command.
 */
package com.norterio.mckekeleutozen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * The shared prefix of the names: actions are P + "audio.action.", broadcasts P + "broadcast."
     * and extras P + "extra.", each followed by the name.
     */
    private static final String P = "com.norterio.mckekeleutozen.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bindAndHandOverAPlaylist() {
        // the device's decoder: every data source plays for one second unless a test says otherwise
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        Host.prepare();
        context.bindService(new Intent(P + "audio.action.START", null, context, AudioService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is a ServiceBinder whose weak reference yields the service object
                // itself, since the service and the test share the process.
                service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        Host.run();

        // The playlist is set directly on the bound instance, starting at index 0.
        playlist = playlist(P + "Audio538694");
        service.setPlaylist(playlist);
        service.startIndex = 0;
        service.setAutoStart(false);
    }

    @Test
    public void playsThePlaylistAndFollowsPauseNextAndStop() {
        send("PLAY", 0);
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals("One", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertEquals(1000, service.getDuration());

        // PAUSE toggles: the first one pauses, and the second one resumes to Playing.
        send("PAUSE", -1);
        assertEquals(List.of("Paused"), states());
        send("PAUSE", -1);
        assertEquals(List.of("Playing"), states());

        // NEXT moves from index 0 to 1, preparing the http track Two.
        send("NEXT", -1);
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Two", service.getNowPlayingText());

        send("STOP", -1);
        assertEquals(List.of("Stopped"), states());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void theEndOfTheLastTrackFollowsTheRepeatMode() {
        // Index 1 is the last track, so with OFF playback stops when its one second ends.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        send("PLAY", 1);
        assertTrue(Host.runUntil(service::isStopped));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send("PLAY", 1);
        // With ALL_TRACKS the four states are Two's Preparing and Playing, followed by the same
        // two for the wrap to One at index 0.
        assertTrue(Host.runUntil(() -> states().size() == 4));
        assertEquals("One", service.getNowPlayingText());

        send("STOP", -1);
        // ONE_TRACK instead prepares Two again after it ends.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send("PLAY", 1);
        assertTrue(Host.runUntil(() -> states().size() == 4));
        assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing"), states());
        assertEquals("Two", service.getNowPlayingText());
    }

    @Test
    public void anUnplayableTrackBroadcastsAnError() {
        // The shadow player throws for Two's data source, so preparing fails and the error message
        // names the track title.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:18765/two.wav"), new IOException("unsupported"));
        send("PLAY", 1);
        assertEquals(List.of("Preparing", "Stopped"), states());
        assertEquals("Unable to play Two", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void aTrackOfAnotherPlaylistPlaysOnceItsManagerHasLoadedIt() {
        // A PLAY that names playlist id "other" instead of the one held makes the service fire the
        // load PendingIntent and play nothing yet.
        context.startService(new Intent(P + "audio.action.PLAY", null, context, AudioService.class)
            .putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYLIST_ID", "other")
            .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getBroadcast(context, 0, new Intent("load"), 0)));
        Host.run();
        assertEquals("load", shadowOf((Application) context).getBroadcastIntents().get(0).getAction());
        assertEquals(List.of(), states());

        Playlist loaded = playlist("other");
        // Handing over the loaded playlist through the static onPlaylistLoaded must switch the
        // service to it and play the pending index 1.
        AudioService.onPlaylistLoaded(loaded);
        Host.run();
        assertSame(loaded, service.getPlaylist());
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals("Two", service.getNowPlayingText());
    }

    /** Audio538694's asset track in its playlist's folder and an http track. */
    private Playlist playlist(String id) {
        // Builds a playlist with the given id from two tracks: track1.wav in the asset folder and
        // an http track on the loopback port, titled One and Two, with empty descriptions.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.id = id;
        expander.folder = "Audio538694/playlist_980010_245788_538694";
        return expander.expand(new String[] {"track1.wav", "http://127.0.0.1:18765/two.wav"},
            new String[] {"One", "Two"}, new String[] {"", ""}, new String[] {"audio", "audio"}).build();
    }

    /**
     * Callers pass -1 for commands that name no track.
     */
    private void send(String action, int index) {
        broadcasts.clear();
        context.startService(new Intent(P + "audio.action." + action, null, context, AudioService.class)
            .putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.PLAYER_TYPE", 0));
        Host.run();
    }

    /** The states broadcast since the last command. */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "broadcast.STATE_CHANGED")) states.add(intent.getStringExtra(P + "extra.STATE"));
        }
        return states;
    }

    /**
     * Returns the latest recorded broadcast with that name, or null if there is none.
     */
    private Intent last(String broadcast) {
        Intent last = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "broadcast." + broadcast)) last = intent;
        }
        return last;
    }
}
