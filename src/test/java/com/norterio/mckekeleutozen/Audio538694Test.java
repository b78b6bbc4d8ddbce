package com.norterio.mckekeleutozen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.SeekBar;
import java.io.File;
import java.io.OutputStream;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import stubs.StubServer;

/** What Audio538694 does beyond the jobs of every screen (ScreensTest). */
@RunWith(RobolectricTestRunner.class)
public class Audio538694Test {

    private static final String ONE = "http://127.0.0.1:18765/one.wav";

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void closeTheScreen() {
        Screen.close();
    }

    @Test
    public void aSavedPlaylistIsShownOnTheNextStartAndItsStreamWithoutStatusPageShowsItsTitleOnly() throws Exception {
        StubServer noStatusPage = StubServer.start(0, new File("stubs/www"));
        try {
            // what an earlier run left: a playlist the manager saved
            Host.prepare();
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
            expander.id = Audio538694.class.getName();
            expander.folder = "Audio538694/playlist_980010_245788_538694";
            Audio538694_PlaylistManager.setCurrentPlaylist(expander.expand(new String[] {"track1.wav", noStatusPage.url("/live.wav")},
                new String[] {"Saved Tone", "Quiet Radio"}, new String[] {"", "Saved stream"}, new String[] {"audio", "stream"}).build());
            app.startService(new Intent("com.norterio.mckekeleutozen.Audio538694.PlaylistManager.action.SAVE", null, app, Audio538694_PlaylistManager.class)
                .putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME", "Audio538694_playlist.json"));
            Host.run();

            Screen screen = Screen.start(Audio538694.class);
            assertEquals(List.of("Saved Tone", "Quiet Radio"), screen.rows());

            ScreensTest.trackInfo(screen, 1);
            assertEquals("Quiet Radio", Screen.dialogText(R.id.title_text));
            assertEquals("Saved stream", Screen.dialogText(R.id.description_text));
            assertNull(Screen.dialogText(R.id.shoutcast_text));
        } finally {
            noStatusPage.stop();
        }
    }

    @Test
    public void theSeekBarMovesThePlayingTrack() {
        Screen screen = Screen.start(Audio538694.class);
        screen.click(R.id.play);
        SeekBar seekBar = (SeekBar) screen.activity.findViewById(R.id.seekbar);
        assertEquals(180000, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 90000, true);
        Host.run();
        assertEquals(90000, Host.get(AudioService.class).getCurrentPosition());
        assertEquals("1:30", screen.text(R.id.time_current));
        assertEquals(90000, seekBar.getProgress());
    }

    @Test
    public void withoutAPlaylistNextSaysSo() {
        Screen screen = Screen.startOnly(Audio538694.class);
        screen.click(R.id.next);
        assertEquals(screen.activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void boundToTheCacheItTakesInItsCacheFileAndItsSyncClearsATrackWhoseFileIsGone() throws Exception {
        // what an earlier run left in the screen's cache file: a download whose file is gone since
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFilePath(ONE, new File(app.getCacheDir(), "gone.wav").getPath());
        map.setCached(ONE, true);
        map.setStatus(ONE, CacheItem.CacheState.DOWNLOADED);
        try (OutputStream out = app.openFileOutput("Audio538694_cache.dat", Context.MODE_PRIVATE)) {
            map.writeTo(out);
        }

        Screen screen = Screen.start(Audio538694.class);
        AudioCacheService cache = Host.get(AudioCacheService.class);
        assertTrue(AudioCacheService.getMap("audio_cache.dat").isCached(ONE));
        assertTrue(Host.runUntil(() -> !app.getFileStreamPath("Audio538694_cache.dat").exists()));

        // back to the screen with its playlist loaded: the sync runs on the new connection
        screen.controller.pause().stop().restart().start().resume();
        assertTrue(Host.runUntil(() -> !cache.isCached(ONE)));
    }
}
