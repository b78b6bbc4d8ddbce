package com.norterio.mckekeleutozen;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What Audio538698 does beyond the jobs of every screen (ScreensTest). */
@RunWith(RobolectricTestRunner.class)
public class Audio538698Test {

    @After
    public void closeTheScreen() {
        Screen.close();
    }

    @Test
    public void trackInfoOfAnAssetTrackWithoutTitleTagSaysItHasNoTitle() {
        Screen screen = Screen.start(Audio538698.class);
        ScreensTest.trackInfo(screen, 0);
        assertEquals(screen.activity.getString(R.string.track_has_no_title), Screen.dialogText(R.id.title_text));
    }
}
