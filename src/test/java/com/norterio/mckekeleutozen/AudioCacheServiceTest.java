/*
 * Drives AudioCacheService through start intents against an HTTP server on the loopback port,
 * checking its local broadcasts, its cache map and the files it writes. setUp points
 * java.io.tmpdir at the app's cache directory, prepares the server and a service instance, and
 * records every matching broadcast. tearDown stops both services, waits until neither exists,
 * unregisters the saved map and restores tmpdir. The recorded broadcasts are never cleared within
 * a test, so count and only see everything since setUp.
 */
package com.norterio.mckekeleutozen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String SERVER = "http://127.0.0.1:18765/";
    private static final String ONE = SERVER + "one.wav";
    /**
     * The file name the map is saved under and reloaded from in the restart test; tearDown
     * unregisters it so no later test inherits it.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Holds the java.io.tmpdir value from before setUp, which tearDown restores for code that runs
     * after these tests.
     */
    private String tmpdir;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        // What Android does when it starts the app's process: the map keeps its downloads there.
        tmpdir = System.setProperty("java.io.tmpdir", context.getCacheDir().getPath());
        Host.serve();
        Host.prepare();
        cache = Host.get(AudioCacheService.class);
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
        filter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        filter.addAction(AudioCacheService.BROADCAST_DELETED);
        filter.addAction(AudioCacheService.BROADCAST_ERROR);
        filter.addAction(FileDownloader.BROADCAST_CANCELLED);
        filter.addAction("com.norterio.mckekeleutozen.AudioCacheSaver.broadcast.SAVED");
        // A filter that lists DEFAULT matches both broadcasts with that category and broadcasts
        // without any category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        context.stopService(new Intent(context, FileDownloader.class));
        context.stopService(new Intent(context, AudioCacheService.class));
        // Both services must be gone before the next setUp, which asks for a new AudioCacheService
        // instance.
        Host.runUntil(() -> Host.get(AudioCacheService.class) == null && Host.get(FileDownloader.class) == null);
        AudioCacheService.registerMap(CACHE_FILE, null);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    @Test
    public void downloadIsStoredPlayedFoundAgainAndDeleted() throws Exception {
        // The autoplay intent is a broadcast PendingIntent. The download is expected to fire it,
        // which shows up as the first broadcast the shadowed context recorded.
        PendingIntent play = PendingIntent.getBroadcast(context, 0, new Intent("test.PLAY"), 0);
        context.startService(request(AudioCacheService.ACTION_DOWNLOAD, ONE)
            .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true).putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, play));
        Host.run();
        String path = only(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        assertTrue(path.startsWith(context.getCacheDir().getPath()));
        // The stored bytes must equal stubs/www/one.wav byte for byte. The path lies in the cache
        // directory because of the tmpdir set in setUp.
        assertArrayEquals(Files.readAllBytes(new File("stubs/www/one.wav").toPath()), Files.readAllBytes(new File(path).toPath()));
        CacheItem item = cache.getItem(ONE);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertEquals(path, item.fileName);
        assertEquals("test.PLAY", shadowOf(context).getBroadcastIntents().get(0).getAction());

        // A second download of a cached URI must answer ALREADY_IN_CACHE with the same path and
        // post no notification; only() demands exactly one such broadcast.
        context.startService(request(AudioCacheService.ACTION_DOWNLOAD, ONE));
        Host.run();
        assertEquals(path, only(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(0, shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        context.startService(request(AudioCacheService.ACTION_DELETE, ONE));
        // The test waits until exactly one DELETED broadcast for ONE is recorded; after that, the
        // file and the cache entry must both be gone.
        assertTrue(Host.runUntil(() -> count(AudioCacheService.BROADCAST_DELETED, ONE) == 1));
        assertEquals(path, only(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(ONE));
    }

    @Test
    public void aDeleteStillRunningWhenTheServiceStopsEndsWithoutACrash() {
        context.startService(request(AudioCacheService.ACTION_DOWNLOAD, ONE));
        Host.run();
        String path = only(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // deleteFile is called on the instance directly and the service is stopped right after.
        // The DELETED broadcast and the removed file must still follow.
        cache.deleteFile(ONE);
        context.stopService(new Intent(context, AudioCacheService.class));
        assertTrue(Host.runUntil(() -> count(AudioCacheService.BROADCAST_DELETED, ONE) == 1));
        assertFalse(new File(path).exists());
    }

    @Test
    public void cancelEndsTheRunningAndAQueuedDownloadOnceAndKeepsTheNextOne() {
        String live = SERVER + "live.wav";
        String two = SERVER + "two.wav";
        // Three downloads are requested in the order live, ONE, two.
        for (String uri : new String[] {live, ONE, two}) {
            context.startService(request(AudioCacheService.ACTION_DOWNLOAD, uri));
        }
        // Once live is DOWNLOADING, ONE is cancelled before live. two must still finish
        // afterwards, and each cancelled URI gets exactly one CANCELLED broadcast and ends in the
        // CANCELLED state.
        assertTrue(Host.runUntil(() -> cache.getItem(live).state == CacheItem.CacheState.DOWNLOADING));
        cache.cancelDownload(ONE);
        cache.cancelDownload(live);
        assertTrue(Host.runUntil(() -> cache.getItem(two).state == CacheItem.CacheState.DOWNLOADED));
        for (String uri : new String[] {live, ONE}) {
            assertEquals(1, count(FileDownloader.BROADCAST_CANCELLED, uri));
            assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
        }
    }

    @Test
    public void aMissingFileIsAnErrorWithItsMessage() {
        // missing.wav is not among the served files, so the error message is expected to carry the
        // 404 status and the item to end in ERROR.
        String missing = SERVER + "missing.wav";
        context.startService(request(AudioCacheService.ACTION_DOWNLOAD, missing));
        Host.run();
        Intent error = only(AudioCacheService.BROADCAST_ERROR);
        assertEquals(missing, error.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("404"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(missing).state);
    }

    @Test
    public void aDownloadBeforeTheFirstBindIsSavedAndLoadedBackAfterARestart() {
        context.startService(request(AudioCacheService.ACTION_DOWNLOAD, ONE));
        Host.run();
        String path = only(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // Naming a current file makes the service save the map, which it reports with a SAVED
        // broadcast carrying that file name.
        cache.setCurrentFile(CACHE_FILE);
        Host.run();
        context.stopService(new Intent(context, AudioCacheService.class));
        Host.run();
        assertEquals(CACHE_FILE, only("com.norterio.mckekeleutozen.AudioCacheSaver.broadcast.SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));

        AudioCacheService.registerMap(CACHE_FILE, null); // a new process: only the file is left
        // A new instance loading the same file must rebuild the item with its file name and its
        // DOWNLOADED state.
        Host.prepare();
        cache = Host.get(AudioCacheService.class);
        cache.setCurrentFile(CACHE_FILE);
        Host.run();
        CacheItem item = cache.getItem(ONE);
        assertTrue(item.cached);
        assertEquals(path, item.fileName);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
    }

    /**
     * Builds an explicit start intent for AudioCacheService that carries the URI in
     * EXTRA_FROM_URI.
     */
    private Intent request(String action, String uri) {
        return new Intent(action, null, context, AudioCacheService.class).putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
    }

    /**
     * Counts the recorded broadcasts of an action for one URI; uri.equals tolerates broadcasts
     * that lack the extra.
     */
    private int count(String action, String uri) {
        int n = 0;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action) && uri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI))) n++;
        }
        return n;
    }

    /**
     * Returns the single recorded broadcast of an action. It fails, naming the action, if there
     * are none, and also if there are two, because the second finds found already set.
     */
    private Intent only(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                assertEquals(null, found);
                found = intent;
            }
        }
        assertTrue(action, found != null);
        return found;
    }
}
