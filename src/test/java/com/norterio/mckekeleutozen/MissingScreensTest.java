/*
 * Runs one case per listed screen class: it starts the screen, points the running AudioService's
 * first track at an asset name that cannot be opened, opens row 0's track-info dialog and expects
 * the title and description to show while the artist view stays hidden.
 */
package com.norterio.mckekeleutozen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import java.util.Arrays;
import java.util.Collection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** What the screens written from a sibling do beyond the jobs of every screen (ScreensTest): their own track-info helpers. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MissingScreensTest {

    /**
     * The name pattern labels each case with its screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio538697.class}, {Audio538700.class}, {Audio538708.class}, {Audio538711.class}, {Audio538715.class}});
    }

    private final Class<? extends Activity> type;

    public MissingScreensTest(Class<? extends Activity> type) {
        this.type = type;
    }

    /**
     * Closing after each case keeps one case's screen from still being open in the next.
     */
    @After
    public void closeTheScreen() {
        Screen.close();
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTitleAndDescription() {
        Screen screen = Screen.start(type);
        Host.get(AudioService.class).getPlaylist().getItem(0).uri = "missing.wav";
        ScreensTest.trackInfo(screen, 0);
        assertEquals("Morning Tone", Screen.dialogText(R.id.title_text));
        assertEquals("A short tone", Screen.dialogText(R.id.description_text));
        assertNull(Screen.dialogText(R.id.artist_text));
    }
}
