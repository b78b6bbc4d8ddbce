/*
 * Checks the three background tasks that fetch track information. MetadataLoadTask reads a stream
 * server's status page and, when it cannot, reports an error code followed by an empty result.
 * FileMetadataTask and AssetMetadataTask read tags through MediaMetadataRetriever. Each task is
 * started with execute, and the test waits with Host.runUntil until its callback has been heard.
 * The tag test registers tags with Robolectric's retriever shadow, keyed by data source.
 */
package com.norterio.mckekeleutozen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** What a MetadataLoadTask told its listener, in order. */
    private static List<Object> lookUp(String streamUri) {
        final List<Object> heard = new ArrayList<>();
        new MetadataLoadTask(new MetadataLoadTask.AudioListener() {
            @Override
            public void onMetadataLoaded(TrackMetadata metadata) {
                heard.add(metadata);
            }

            @Override
            public void onError(String url, int code) {
                heard.add(url + " " + code);
            }
        }).execute(streamUri);
        // The wait ends only when a TrackMetadata is the latest entry, so a failed lookup returns
        // its error string plus the empty metadata that follows it.
        Host.runUntil(() -> heard.size() > 0 && heard.get(heard.size() - 1) instanceof TrackMetadata);
        return heard;
    }

    @Test
    public void liveStreamStatusPageGivesItsListenersBitrateAndSongTitle() throws Exception {
        Host.serve();
        // An open, read connection makes the server count one client, which the expected counts of
        // 1 below rely on.
        try (InputStream listener = new URL("http://127.0.0.1:18765/live.wav").openStream()) {
            listener.read();
            List<Object> heard = lookUp("http://127.0.0.1:18765/live.wav");
            // A valid page gives one metadata entry and no error.
            assertEquals(1, heard.size());
            TrackMetadata status = (TrackMetadata) heard.get(0);
            assertEquals("Evening Radio Hour", status.getSongTitle());
            assertEquals(1, status.currentListeners);
            assertEquals(1, status.online);
            assertEquals(32, status.maxListeners);
            assertEquals(1, status.uniqueListeners);
            // Bitrate is the sixth status field, in kbit/s.
            assertEquals(64, status.bitrate);
        }
        // parse takes everything after the sixth comma as the title, commas included, and decodes
        // the &amp; entity. Here 12,1,40,100,9,128 are the other six fields.
        assertEquals("Artist - Song, Part 1 & 2",
            MetadataLoadTask.parse("<html><body>12,1,40,100,9,128,Artist - Song, Part 1 &amp; 2</body></html>").getSongTitle());
    }

    @Test
    public void failedLookupsReportTheirCodeThenEmpty() throws Exception {
        // noPage's empty folder gives a 404 for /7.html, since no stream path is set on it.
        // otherPage serves a 7.html whose body is not the comma list.
        File folder = Files.createTempDirectory("page").toFile();
        StubServer noPage = StubServer.start(0, folder);
        File otherFolder = Files.createTempDirectory("page").toFile();
        Files.write(new File(otherFolder, "7.html").toPath(), "<html><body>Welcome</body></html>".getBytes("UTF-8"));
        StubServer otherPage = StubServer.start(0, otherFolder);
        try {
            // The test expects a relative asset path to fail with the same -3 as the missing page,
            // and the wrong-format page to give -1.
            String[] uris = { noPage.url("/live"), otherPage.url("/live"), "Audio/track.mp3" };
            int[] codes = { -3, -1, -3 };
            for (int i = 0; i < uris.length; i++) {
                List<Object> heard = lookUp(uris[i]);
                assertEquals(uris[i] + " " + codes[i], heard.get(0));
                // assertSame: each of these failures must hand back the one shared empty instance.
                assertSame(TrackMetadata.empty(), heard.get(1));
            }
            // With the server stopped, the connection itself fails, which the test expects as -2.
            noPage.stop();
            assertEquals(noPage.url("/live") + " -2", lookUp(noPage.url("/live")).get(0));
        } finally {
            otherPage.stop();
        }
    }

    @Test
    public void tagTasksReadTheTagsOfAFileAUrlAndAnAsset() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        // Wraps the temp file so AssetMetadataTask gets a descriptor covering offset 0 to its full
        // length.
        AssetFileDescriptor asset = new AssetFileDescriptor(
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // The shadow returns tags only for a source equal to one registered here, so each
        // DataSource matches what its task sets: a path, a URL with no headers, and the descriptor
        // with offset and length.
        DataSource[] sources = {
            DataSource.toDataSource(file.getPath()),
            DataSource.toDataSource("http://127.0.0.1:18765/one.mp3", Collections.<String, String>emptyMap()),
            DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length()),
        };
        for (int i = 0; i < sources.length; i++) {
            ShadowMediaMetadataRetriever.addMetadata(sources[i], MediaMetadataRetriever.METADATA_KEY_TITLE, "Title " + i);
            ShadowMediaMetadataRetriever.addMetadata(sources[i], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist " + i);
            ShadowMediaMetadataRetriever.addMetadata(sources[i], MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album " + i);
            ShadowMediaMetadataRetriever.addMetadata(sources[i], MediaMetadataRetriever.METADATA_KEY_YEAR, "199" + i);
        }
        final List<TrackInfo> heard = new ArrayList<>();
        InfoCallback callback = new InfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                heard.add(info);
            }
        };
        // The tasks run one at a time, and each wait ends at the next count, so heard.get(i)
        // belongs to sources[i].
        new FileMetadataTask(callback).execute(file.getPath());
        Host.runUntil(() -> heard.size() == 1);
        new FileMetadataTask(callback).execute("http://127.0.0.1:18765/one.mp3");
        Host.runUntil(() -> heard.size() == 2);
        new AssetMetadataTask(callback).execute(asset);
        Host.runUntil(() -> heard.size() == 3);
        for (int i = 0; i < sources.length; i++) {
            TrackInfo info = heard.get(i);
            assertEquals("Title " + i + ", Artist " + i + ", Album " + i + ", 199" + i,
                info.title + ", " + info.artist + ", " + info.album + ", " + info.year);
        }
    }
}
