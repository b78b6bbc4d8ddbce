package com.norterio.mckekeleutozen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String S = "com.norterio.mckekeleutozen.SetRingtoneService.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    @Test
    public void setsAnAssetTrackAsTheNotificationSound() {
        assertEquals(List.of("RINGTONE_SET"), setAsNotificationSound("one.wav"));
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "one.wav");
        assertEquals(8076, copy.length());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        assertTrue(sound.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
    }

    @Test
    public void aMissingAssetBroadcastsAnError() {
        assertEquals(List.of("ERROR"), setAsNotificationSound("missing.wav"));
    }

    /** Starts the service as a screen's context menu does, with an item of its playlist. */
    private List<String> setAsNotificationSound(String file) {
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction().substring(S.length()));
            }
        }, filter);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.folder = "tracks";
        Playlist playlist = expander.expand(new String[] {file}, new String[] {"One"}, new String[] {""}, new String[] {"audio"}).build();

        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(S + "AUDIO_ITEM", playlist.getItem(0));
        intent.putExtra(S + "AUDIO_FOLDER", playlist.folder);
        intent.putExtra(S + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        context.startService(intent);
        Host.runUntil(() -> !broadcasts.isEmpty());
        return broadcasts;
    }
}
