/*
 * Runs SetRingtoneService on one real asset track and on a missing one, and checks what it
 * broadcasts locally. The helper builds Audio538694's playlist from its resource arrays, points
 * row 0 at the chosen file, starts the service for a notification sound and waits for a broadcast.
 * The first test then follows the default notification URI into the media store and compares its
 * bytes with the asset's bytes.
 */
package com.norterio.mckekeleutozen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix of the service's extra names and broadcast actions; stripping it leaves RINGTONE_SET
     * or ERROR.
     */
    private static final String S = "com.norterio.mckekeleutozen.SetRingtoneService.";
    /**
     * Asset folder of Audio538694's playlist; its track1.wav is the file compared byte for byte.
     */
    private static final String FOLDER = "Audio538694/playlist_980010_245788_538694";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The action suffixes heard, in order. JUnit builds a new instance for each test, so the list
     * starts empty every time.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Test
    public void setsAnAssetTrackAsTheNotificationSound() throws Exception {
        // Once the first broadcast arrives, the list must hold only RINGTONE_SET.
        assertEquals(List.of("RINGTONE_SET"), setAsNotificationSound("track1.wav"));
        // the sound is the media store's new entry, with the track's bytes
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        assertTrue(sound.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        try (InputStream copy = context.getContentResolver().openInputStream(sound);
             InputStream track = context.getAssets().open(FOLDER + "/track1.wav")) {
            assertArrayEquals(track.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void aMissingAssetBroadcastsAnError() {
        assertEquals(List.of("ERROR"), setAsNotificationSound("missing.wav"));
    }

    /** Starts the service as Audio538694's context menu does, with its asset track (named file). */
    private List<String> setAsNotificationSound(String file) {
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        // A filter with no categories rejects broadcasts that carry CATEGORY_DEFAULT; adding it
        // lets those match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction().substring(S.length()));
            }
        }, filter);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.folder = FOLDER;
        Playlist playlist = expander.addTracks(context, R.array.Audio538694_track_files, R.array.Audio538694_track_titles,
            R.array.Audio538694_track_descriptions, R.array.Audio538694_track_types).build();
        // Only the uri changes, so the item's title and the playlist folder still come from
        // Audio538694's arrays.
        playlist.getItem(0).uri = file;

        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(S + "AUDIO_ITEM", playlist.getItem(0));
        intent.putExtra(S + "AUDIO_FOLDER", playlist.folder);
        intent.putExtra(S + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        context.startService(intent);
        // The wait ends at the first broadcast. If none arrives in time, the empty list returned
        // fails the caller's check.
        Host.runUntil(() -> !broadcasts.isEmpty());
        return broadcasts;
    }
}
