/*
 * Checks Playlist rules on small playlists made by the playlist helper: wrapping and repeat modes
 * at the ends, shuffle order, identity by id and uri lookup, a failed expansion, and AudioItem's
 * round trip through a Parcel.
 */
package com.norterio.mckekeleutozen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The playlist rules the screens and the player rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds track0.wav up to track(n-1).wav, e.g. 3 gives track0.wav, track1.wav, track2.wav,
     * with empty title, description and type arrays.
     */
    private static Playlist playlist(String id, int tracks) {
        String[] files = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "track" + i + ".wav";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, null);
        return expander.expand(files, new String[0], new String[0], new String[0]).build();
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        Playlist playlist = playlist("p", 3);
        // In every repeat mode a manual step past the last of three tracks wraps to 0, and
        // previous from 0 wraps back to 2.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            playlist.repeatMode = mode;
            playlist.setCurrentIndex(2);
            assertEquals(0, playlist.advance(Playlist.AdvanceReason.MANUAL));
            assertEquals(2, playlist.previous());
        }
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat off, a finished last track yields -1 and leaves the index at 2.
        assertEquals(-1, playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(2, playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(0, playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
    }

    @Test
    public void shufflePlaysEveryTrackOnceAndKeepsTheCurrentOne() {
        Playlist playlist = playlist("p", 20);
        Playlist sequential = playlist("p", 20);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Set before shuffle, so the shuffle is expected to keep track 5 current.
        playlist.setCurrentIndex(5);
        playlist.shuffle();

        assertEquals("track5.wav", playlist.getCurrentItem().uri);
        assertFalse(playlist.hasSameOrder(sequential));
        Set<Integer> played = new HashSet<>();
        // Twenty manual steps give twenty distinct indices and end back at 5, so the shuffled
        // order visits each track once per cycle.
        for (int i = 0; i < 20; i++) {
            played.add(playlist.advance(Playlist.AdvanceReason.MANUAL));
        }
        assertEquals(20, played.size());
        assertEquals(5, playlist.getCurrentIndex());
    }

    @Test
    public void isSameAsComparesIdsAndIndexOfUriFindsTracks() {
        Playlist playlist = playlist("p", 3);
        // Identity goes by id: the same id with one track instead of three still matches.
        assertTrue(playlist.isSameAs(playlist("p", 1)));
        assertFalse(playlist.isSameAs(playlist("q", 3)));
        assertFalse(playlist.isSameAs(null));
        assertEquals(1, playlist.indexOfUri("track1.wav"));
        assertEquals(-1, playlist.indexOfUri("other.wav"));
    }

    @Test
    public void anUnreadableRemoteListFailsTheExpansion() {
        // The server must run so the request for the remote list gets an answer.
        Host.serve();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", null);
        // The type "playlist" marks the only file as a remote list to fetch; when that fails,
        // build returns null.
        expander.expand(new String[] {"http://127.0.0.1:18765/missing.m3u"}, new String[0], new String[0], new String[] {"playlist"});
        assertNull(expander.build());
    }

    @Test
    public void audioItemParcelsAllItsFields() {
        AudioItem item = new AudioItem("http://127.0.0.1:18765/live.wav", "Evening Radio", "Live", AudioItem.TrackType.STREAM);
        item.artist = "artist";
        item.album = "album";
        item.year = "2024";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinding to 0 lets the reader start where writing began.
        parcel.setDataPosition(0);
        AudioItem read = AudioItem.CREATOR.createFromParcel(parcel);

        // Joining the six string fields compares them in one assertion.
        assertEquals(item.uri + item.title + item.description + item.artist + item.album + item.year,
            read.uri + read.title + read.description + read.artist + read.album + read.year);
        assertSame(AudioItem.TrackType.STREAM, read.type);
    }
}
