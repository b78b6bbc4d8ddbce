/*
 * Starts the playlist manager service with EXPAND, SAVE, LOAD and CANCEL intents and checks the
 * local broadcasts it answers with. setUp starts the stub server and registers a receiver that
 * appends each of the five broadcast actions to the broadcasts list. send clears that list and
 * starts the service; await then uses Host.runUntil to start recorded services and idle the main
 * looper until the wanted action arrives or 10 s pass. expandIntent also sets the manager's static
 * current playlist, so every EXPAND starts from the same playlist.
 */
package com.norterio.mckekeleutozen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Audio538694's playlist manager, sent the intents its screen sends (with the screen's com.norterio names). */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String ACTION = "com.norterio.mckekeleutozen.Audio538694.PlaylistManager.action.";
    private static final String BROADCAST = "com.norterio.mckekeleutozen.Audio538694.PlaylistManager.broadcast.";
    /**
     * Extra keys leave the screen name out of their prefix, unlike ACTION and BROADCAST.
     */
    private static final String EXTRA = "com.norterio.mckekeleutozen.PlaylistManager.extra.";
    private static final String FILE = "Audio538694_playlist.json";
    /** The playlist id: the screen uses its class name. */
    private static final String SCREEN = "com.norterio.mckekeleutozen.Audio538694";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled only by the receiver and emptied only by send, so find sees every broadcast since the
     * last send.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        Host.serve();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        // An IntentFilter matches only if every category of the intent is in the filter, so this
        // admits broadcasts carrying CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void expandFetchesTheRemoteListAndAppendsItsTracks() {
        Intent expanded = send(expandIntent(), "PLAYLIST_EXPANDED");

        Playlist playlist = Audio538694_PlaylistManager.getCurrentPlaylist();
        assertEquals(SCREEN, expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // One asset name followed by three addresses on the stub server; index 1 is the stream
        // that Host.serve set up as /live.wav.
        assertEquals(Arrays.asList("track1.wav", "http://127.0.0.1:18765/live.wav",
            "http://127.0.0.1:18765/one.wav", "http://127.0.0.1:18765/two.wav"), uris(playlist));
        assertTrue(playlist.getItem(1).type.isLiveStream());
        assertEquals("Audio538694/playlist_980010_245788_538694", playlist.folder);
    }

    @Test
    public void savedPlaylistLoadsBackFromItsFile() {
        send(expandIntent(), "PLAYLIST_EXPANDED");
        Playlist saved = Audio538694_PlaylistManager.getCurrentPlaylist();
        send(new Intent(ACTION + "SAVE", null, app, Audio538694_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE), "PLAYLIST_SAVED");

        // 86400000 ms is 24 hours, so the file written moments earlier counts as fresh.
        send(loadIntent(86400000L), "PLAYLIST_LOADED");

        Playlist loaded = Audio538694_PlaylistManager.getCurrentPlaylist();
        // A new object with equal content shows the playlist was read back from the file.
        assertNotSame(saved, loaded);
        assertTrue(loaded.isEqualTo(saved));
        assertEquals(uris(saved), uris(loaded));
        assertEquals("Evening Radio", loaded.getItem(1).title);
        assertTrue(loaded.getItem(1).type.isLiveStream());
    }

    @Test
    public void loadReportsAMissingAndAStaleFile() throws InterruptedException {
        // Nothing has been saved yet in this test, so the load reports NOT_FOUND.
        assertEquals("NOT_FOUND", send(loadIntent(0L), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // Waiting for PLAYLIST_SAVED rather than PLAYLIST_EXPANDED ensures the file exists before
        // the next LOAD.
        send(expandIntent(), "PLAYLIST_SAVED");
        // After 10 ms the file is older than the next load's 1 ms limit, hence STALE.
        Thread.sleep(10);
        assertEquals("STALE", send(loadIntent(1L), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadReportsAFileWithoutTracksAsAnError() throws IOException {
        // A JSON object with no tracks, which the test expects to fail loading.
        OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write("{}".getBytes("UTF-8"));
        out.close();

        // a fresh manager: one that an earlier case cancelled may still be running
        Robolectric.buildService(Audio538694_PlaylistManager.class).create().get().onHandleIntent(loadIntent(0L));

        assertEquals("ERROR_LOADING", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertFalse(Audio538694_PlaylistManager.isLoading(app));
    }

    @Test
    public void expandAfterACancelReportsOnlyTheCancel() {
        // Built directly rather than started through the application, so Host's dispatch never
        // starts it and the test fixes the order of calls.
        Audio538694_PlaylistManager manager = Robolectric.buildService(Audio538694_PlaylistManager.class).create().get();
        manager.onStartCommand(new Intent(ACTION + "CANCEL", null, app, Audio538694_PlaylistManager.class), 0, 1);
        // Called on the test thread, the expand runs only after the CANCEL above was handed to the
        // manager.
        manager.onHandleIntent(expandIntent());
        // An already true condition makes runUntil do one dispatch and one 50 ms idle of the main
        // looper, delivering queued broadcasts.
        Host.runUntil(() -> true);

        // Exactly one broadcast, so no PLAYLIST_EXPANDED or PLAYLIST_SAVED follows the cancel
        // status.
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelDuringAnExpandReportsCancelledExpanding() {
        // Holds the manager's worker at its remote-list request until CANCEL has arrived.
        final CountDownLatch fetching = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        ProxySelector proxies = ProxySelector.getDefault();
        // Opening an HTTP connection asks the default ProxySelector, so select runs on the
        // fetching thread, signals that the fetch began and blocks it until release opens.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                fetching.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            app.startService(expandIntent());
            // Fails if the fetch has not reached the selector within runUntil's 10 s.
            assertTrue(Host.runUntil(() -> fetching.getCount() == 0));
            app.startService(new Intent(ACTION + "CANCEL", null, app, Audio538694_PlaylistManager.class));
            Host.runUntil(() -> true);
        } finally {
            // In finally so the held thread is released and the process-wide selector restored
            // even when an assertion above fails.
            release.countDown();
            ProxySelector.setDefault(proxies);
        }

        // Here the cancel status arrives in an ERROR broadcast.
        assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    /** The EXPAND of the screen's expandPlaylist: its placeholder playlist, its four arrays, saved after. */
    private Intent expandIntent() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.folder = "Audio538694/playlist_980010_245788_538694";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.id = SCREEN;
        Audio538694_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four resource arrays carry the tracks to append; FILENAME with SAVE_AFTER_EXPANDING
        // has the result saved to FILE.
        return new Intent(ACTION + "EXPAND", null, app, Audio538694_PlaylistManager.class)
            .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio538694_track_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio538694_track_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio538694_track_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio538694_track_types)
            .putExtra(EXTRA + "FILENAME", FILE)
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent loadIntent(long maxAge) {
        return new Intent(ACTION + "LOAD", null, app, Audio538694_PlaylistManager.class)
            .putExtra(EXTRA + "FILENAME", FILE)
            .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * Clearing first keeps a broadcast from an earlier send from satisfying this wait.
     */
    private Intent send(Intent intent, String broadcast) {
        broadcasts.clear();
        app.startService(intent);
        return await(broadcast);
    }

    /**
     * On a 10 s timeout runUntil returns false and the assertion fails, naming the broadcasts
     * received.
     */
    private Intent await(String broadcast) {
        Host.runUntil(() -> find(broadcast) != null);
        assertTrue(broadcast + " not in " + broadcasts, find(broadcast) != null);
        return find(broadcast);
    }

    private Intent find(String broadcast) {
        for (Intent intent : broadcasts) {
            if ((BROADCAST + broadcast).equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getUri(i));
        }
        return uris;
    }
}
