package com.norterio.mckekeleutozen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.SeekBar;
import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * What Audio538695 and Audio538696 do beyond the jobs of every screen (ScreensTest), each in its
 * own code: the saved playlist, the seek bar, the cache binding and the no-playlist message.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Screens695And696Test {

    private static final String ONE = "http://127.0.0.1:18765/one.wav";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio538695.class}, {Audio538696.class}});
    }

    private final Class<? extends Activity> type;
    private final String name;
    private final Application app = RuntimeEnvironment.getApplication();

    public Screens695And696Test(Class<? extends Activity> type) {
        this.type = type;
        this.name = type.getSimpleName();
    }

    @After
    public void closeTheScreen() {
        Screen.close();
    }

    @Test
    public void aSavedPlaylistIsShownOnTheNextStart() {
        // what an earlier run left: a playlist the screen's manager saved
        Host.prepare();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = type.getName();
        expander.folder = name + "/playlist_980010_245788_" + name.substring(5);
        Playlist saved = expander.expand(new String[] {"track1.wav"}, new String[] {"Saved Tone"}, new String[] {""}, new String[] {"audio"}).build();
        Intent save = new Intent("com.norterio.mckekeleutozen." + name + ".PlaylistManager.action.SAVE")
            .setClassName(app, type.getName() + "_PlaylistManager")
            .putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME", name + "_playlist.json");
        if (type == Audio538695.class) Audio538695_PlaylistManager.setCurrentPlaylist(saved); else Audio538696_PlaylistManager.setCurrentPlaylist(saved);
        app.startService(save);
        Host.run();

        assertEquals(List.of("Saved Tone"), Screen.start(type).rows());
    }

    @Test
    public void theSeekBarMovesThePlayingTrack() {
        Screen screen = Screen.start(type);
        screen.click(R.id.play);
        SeekBar seekBar = (SeekBar) screen.activity.findViewById(R.id.seekbar);
        assertEquals(180000, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 90000, true);
        Host.run();
        assertEquals(90000, Host.get(AudioService.class).getCurrentPosition());
        assertEquals("1:30", screen.text(R.id.time_current));
    }

    @Test
    public void boundToTheCacheItTakesInItsCacheFileAndItsSyncClearsATrackWhoseFileIsGone() throws Exception {
        // what an earlier run left in the screen's cache file: a download whose file is gone since
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFilePath(ONE, new File(app.getCacheDir(), "gone.wav").getPath());
        map.setCached(ONE, true);
        map.setStatus(ONE, CacheItem.CacheState.DOWNLOADED);
        try (OutputStream out = app.openFileOutput(name + "_cache.dat", Context.MODE_PRIVATE)) {
            map.writeTo(out);
        }

        Screen screen = Screen.start(type);
        AudioCacheService cache = Host.get(AudioCacheService.class);
        assertTrue(AudioCacheService.getMap("audio_cache.dat").isCached(ONE));
        assertTrue(Host.runUntil(() -> !app.getFileStreamPath(name + "_cache.dat").exists()));

        // back to the screen with its playlist loaded: the sync runs on the new connection
        screen.controller.pause().stop().restart().start().resume();
        assertTrue(Host.runUntil(() -> !cache.isCached(ONE)));
    }

    @Test
    public void withoutAPlaylistNextSaysSo() {
        Screen screen = Screen.startOnly(type);
        screen.click(R.id.next);
        assertEquals(screen.activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }
}
