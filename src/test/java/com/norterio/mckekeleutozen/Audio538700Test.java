package com.norterio.mckekeleutozen;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What Audio538700 does beyond the jobs of every screen (ScreensTest). */
@RunWith(RobolectricTestRunner.class)
public class Audio538700Test {

    @After
    public void closeTheScreen() {
        Screen.close();
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTheItemsTitleAndDescription() throws Exception {
        // what an earlier run left: a saved playlist naming an asset the package does not hold
        Application app = RuntimeEnvironment.getApplication();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = Audio538700.class.getName();
        expander.folder = "Audio538700/playlist_980010_245788_538700";
        new Playlist.PlaylistLoader(expander.expand(new String[] {"gone.wav"}, new String[] {"Gone Tone"},
            new String[] {"No longer packed"}, new String[] {"audio"}).build()).save(app, "Audio538700_playlist.json");

        Screen screen = Screen.start(Audio538700.class);
        ScreensTest.trackInfo(screen, 0);
        assertEquals("Gone Tone", Screen.dialogText(R.id.title_text));
        assertEquals("No longer packed", Screen.dialogText(R.id.description_text));
    }
}
