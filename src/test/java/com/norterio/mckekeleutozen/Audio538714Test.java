/*
 * Checks the track info dialog for the first track of Audio538714, an asset track. The title field
 * shows its title tag, and the description field shows its URI, track1.wav, rather than a
 * description text.
 */
package com.norterio.mckekeleutozen;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What Audio538714 does beyond the jobs of every screen (ScreensTest). */
@RunWith(RobolectricTestRunner.class)
public class Audio538714Test {

    @After
    public void closeTheScreen() {
        Screen.close();
    }

    @Test
    public void trackInfoOfTheAssetTrackShowsItsUrlAsDescription() {
        Screen screen = Screen.start(Audio538714.class);
        ScreensTest.trackInfo(screen, 0);
        assertEquals("Morning Tone", Screen.dialogText(R.id.title_text));
        assertEquals("track1.wav", Screen.dialogText(R.id.description_text));
    }
}
