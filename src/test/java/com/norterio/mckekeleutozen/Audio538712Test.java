/*
 * Checks that the current-time view of Audio538712 keeps showing during playback and gets hidden
 * within a second after pausing.
 */
package com.norterio.mckekeleutozen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** What Audio538712 does beyond the jobs of every screen (ScreensTest). */
@RunWith(RobolectricTestRunner.class)
public class Audio538712Test {

    @After
    public void closeTheScreen() {
        Screen.close();
    }

    @Test
    public void theTimeStaysWhilePlayingAndBlinksWhilePaused() {
        Screen screen = Screen.start(Audio538712.class);
        screen.click(R.id.play);
        assertFalse(hiddenWithinASecond(screen));
        screen.click(R.id.pause);
        assertTrue(hiddenWithinASecond(screen));
    }

    /**
     * Advances the main looper in four 250 ms steps, one second in all, and returns true at the
     * first step where time_current is not shown.
     */
    private static boolean hiddenWithinASecond(Screen screen) {
        for (int i = 0; i < 4; i++) {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            if (!screen.shown(R.id.time_current)) return true;
        }
        return false;
    }
}
