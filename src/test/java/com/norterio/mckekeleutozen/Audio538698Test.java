/*
 * Checks two behaviours of the Audio538698 screen and its playlist manager. One is the track info
 * dialog for an asset track without a title tag. The other is loading a stored playlist file that
 * holds no tracks.
 */
package com.norterio.mckekeleutozen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;
import java.io.IOException;
import java.io.OutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

    @Test
    public void itsManagerEndsTheLoadOfAStoredListWithoutTracks() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // An empty JSON object, written under the file name the load intent then names, stands for
        // a stored list without tracks.
        OutputStream out = app.openFileOutput("Audio538698_playlist.json", Context.MODE_PRIVATE);
        out.write("{}".getBytes("UTF-8"));
        out.close();

        // onHandleIntent is called directly, so the load ends on the test thread before the
        // assertion runs.
        Robolectric.buildService(Audio538698_PlaylistManager.class).create().get()
            .onHandleIntent(Audio538698_PlaylistManager.createLoadIntent(app, "Audio538698_playlist.json"));

        assertFalse(Audio538698_PlaylistManager.isLoadingOrExpanding(app));
    }
}
