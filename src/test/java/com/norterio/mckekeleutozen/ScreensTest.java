/*
 * Runs one shared set of checks against each audio screen class listed in screens(), and
 * Robolectric builds a fresh test instance for every row. Each test opens its screen through
 * Screen.start (or startOnly) and drives it with clicks, options menus and context menus. Host
 * then runs the queued services and background work. Finally the test checks the screen's views,
 * stored settings, toasts and started intents. closeTheScreen calls Screen.close after every test.
 * The asset and stream numbers in a row are row indexes into the screen's list and into titles.
 */
package com.norterio.mckekeleutozen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.StubServer;

/**
 * The jobs every audio screen does, run on each screen as the launcher starts it. A screen joins
 * with one line: its class, the row of an asset track, the row of the stand-in server's live
 * stream, and the titles its list shows once its playlist is loaded.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    /**
     * {0} names each run after its screen class, so a failure shows which screen broke. Every row
     * uses row 0 for the asset track and row 1 for the stream, so titles.get(0) and titles.get(1)
     * are their list titles.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {Audio538694.class, 0, 1, List.of("Morning Tone", "Evening Radio", "one.wav", "two.wav")},
            {Audio538695.class, 0, 1, List.of("Harbour Bell", "Coast Radio", "one.wav", "two.wav")},
            {Audio538696.class, 0, 1, List.of("Woodland Chime", "Valley Radio", "one.wav", "two.wav")},
            {Audio538697.class, 0, 1, List.of("Morning Tone", "Evening Radio", "one.wav", "two.wav")},
            {Audio538706.class, 0, 1, List.of("Morning Tone", "Evening Radio", "one.wav", "two.wav")},
            {Audio538708.class, 0, 1, List.of("Morning Tone", "Evening Radio", "one.wav", "two.wav")},
            {Audio538709.class, 0, 1, List.of("Morning Tone", "Evening Radio", "one.wav", "two.wav")},
            {Audio538712.class, 0, 1, List.of("Morning Tone", "Evening Radio", "one.wav", "two.wav")},
            {Audio538714.class, 0, 1, List.of("Morning Tone", "Evening Radio", "one.wav", "two.wav")},
            {Audio538698.class, 0, 1, List.of("Morning Tone", "Evening Radio", "one.wav", "two.wav")},
            {Audio538700.class, 0, 1, List.of("Morning Tone", "Evening Radio", "one.wav", "two.wav")},
            {Audio538704.class, 0, 1, List.of("Morning Tone", "Evening Radio", "one.wav", "two.wav")},
            {Audio538711.class, 0, 1, List.of("Morning Tone", "Evening Radio", "one.wav", "two.wav")},
            {Audio538715.class, 0, 1, List.of("Morning Tone", "Evening Radio", "one.wav", "two.wav")},
        });
    }

    private final Class<? extends Activity> type;
    /**
     * Row index of an asset track in the loaded list, used for context-menu actions and as an
     * index into titles.
     */
    private final int asset;
    /**
     * Row index of the live stream; its title is titles.get(stream), and ringtone actions on it
     * are refused.
     */
    private final int stream;
    /**
     * The rows expected once the playlist loads, in order; the playback tests also take the played
     * track's title from index 0 and 1.
     */
    private final List<String> titles;
    /**
     * Robolectric's application, used to write the files the screen reads on start and to check
     * that they are gone afterwards.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    public ScreensTest(Class<? extends Activity> type, int asset, int stream, List<String> titles) {
        this.type = type;
        this.asset = asset;
        this.stream = stream;
        this.titles = titles;
    }

    /**
     * Runs after every test, even a failing one, so Screen.close is reached whatever the test left
     * open.
     */
    @After
    public void closeTheScreen() {
        Screen.close();
    }

    @Test
    public void theListShowsThePlaylist() {
        // Start alone must load the playlist: rows() is compared with the full titles list, order
        // included.
        assertEquals(titles, Screen.start(type).rows());
    }

    @Test
    public void playPauseNextAndPrevReachTheServiceAndShowTheTrack() {
        Screen screen = Screen.start(type);
        screen.click(R.id.play);
        // Host.get gives the AudioService, so play is checked both in the service and in the
        // screen's title and buttons.
        AudioService service = Host.get(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals(titles.get(0), service.getCurrentItem().title);
        assertEquals(titles.get(0), screen.text(R.id.track_title));
        // Play and pause swap visibility: only one of the two buttons shows at a time.
        assertTrue(screen.shown(R.id.pause) && !screen.shown(R.id.play));

        screen.click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(screen.shown(R.id.play) && !screen.shown(R.id.pause));

        // Next plays again even from the paused state and moves to row 1; prev then returns to row
        // 0.
        screen.click(R.id.next);
        assertTrue(service.isPlaying());
        assertEquals(titles.get(1), screen.text(R.id.track_title));
        screen.click(R.id.prev);
        assertEquals(titles.get(0), screen.text(R.id.track_title));
    }

    @Test
    public void shuffleTogglesAndRepeatCyclesAndBothAreStored() {
        Screen screen = Screen.start(type);
        // Shuffle is a two-state toggle. The first click stores SHUFFLE under PLAYLIST_MODE and
        // the second stores SEQUENTIAL, so the latest toast is the shuffle-off text.
        for (String mode : new String[] {"SHUFFLE", "SEQUENTIAL"}) {
            screen.click(R.id.indicator_shuffle);
            assertEquals(mode, screen.settings().getString("PLAYLIST_MODE", null));
        }
        assertEquals(screen.activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        // From its start state, repeat cycles ONE_TRACK, ALL_TRACKS, then OFF, and each state is
        // saved under REPEAT_MODE before the next click.
        for (String mode : new String[] {"ONE_TRACK", "ALL_TRACKS", "OFF"}) {
            screen.click(R.id.indicator_repeat);
            assertEquals(mode, screen.settings().getString("REPEAT_MODE", null));
        }
        assertEquals(screen.activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReExpandsThePlaylistWithTheSpinnerUntilItIsBack() {
        Screen screen = Screen.start(type);
        String name = type.getSimpleName();
        // Whether refresh exists depends on the screen's own <class>_track_types and
        // <class>_track_files arrays. For a list that cannot be expanded, the options menu built
        // into a PopupMenu must lack the refresh item, and the test ends there.
        if (!Playlist.isExpandable(screen.activity, array(screen, name + "_track_types"), array(screen, name + "_track_files"))) {
            PopupMenu menu = new PopupMenu(screen.activity, screen.activity.findViewById(R.id.play));
            screen.activity.onCreateOptionsMenu(menu.getMenu());
            assertNull(menu.getMenu().findItem(R.id.refresh));
            return;
        }
        // The spinner is off once start has loaded the list, on after the refresh click, and off
        // again only after the expand service has run.
        assertFalse(screen.spinning());
        screen.menu(R.id.refresh);
        assertTrue(screen.spinning());
        // peekNextStartedService leaves the intent queued for Host.run. The action is namespaced
        // by the screen class; for example, Audio538694 gives
        // com.norterio.mckekeleutozen.Audio538694.PlaylistManager.action.EXPAND.
        Intent expand = shadowOf(screen.app).peekNextStartedService();
        assertEquals("com.norterio.mckekeleutozen." + name + ".PlaylistManager.action.EXPAND", expand.getAction());
        Host.run();
        assertFalse(screen.spinning());
        assertEquals(titles, screen.rows());
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        Screen screen = Screen.start(type);
        screen.click(R.id.play);
        // The options-menu share names the track now playing (row 0 after play); the context-menu
        // share on the stream row names that row's title instead.
        screen.menu(R.id.share);
        assertTrue(shared(screen).startsWith(screen.activity.getString(R.string.listening_to, titles.get(0))));
        screen.contextMenu(Screen.SHARE, stream);
        assertTrue(shared(screen).startsWith(screen.activity.getString(R.string.listening_to, titles.get(stream))));
    }

    @Test
    public void trackInfoOfTheAssetTrackShowsItsTags() throws Exception {
        Screen screen = Screen.start(type);
        // The tags are set before the dialog opens, so the dialog's artist, album and year fields
        // must show these values.
        screen.tagAssets("Tagged Tone", "The Artist", "The Album", "1999");
        trackInfo(screen, asset);
        assertEquals("The Artist", Screen.dialogText(R.id.artist_text));
        assertEquals("The Album", Screen.dialogText(R.id.album_text));
        assertEquals("1999", Screen.dialogText(R.id.year_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatusPage() throws Exception {
        Screen screen = Screen.start(type);
        String[] status;
        // Holding one connection open and reading a byte makes the server count a listener while
        // the dialog's lookup runs. The status page is fetched inside the same try, so its counts
        // match what the dialog saw.
        try (InputStream listener = new URL("http://127.0.0.1:18765/live.wav").openStream()) {
            listener.read();
            trackInfo(screen, stream);
            // current,status,peak,max,unique,bitrate,title: what the server counts now
            status = new String(new URL("http://127.0.0.1:18765/7.html").openStream().readAllBytes(), "UTF-8").replaceAll("<[^>]*>", "").split(",");
        }
        assertTrue(Screen.dialogText(R.id.title_text).endsWith("Evening Radio Hour"));
        // Fields 0 and 4 of the status are the current and unique listener counts that the
        // dialog's listener line is formatted with.
        assertTrue(Screen.dialogText(R.id.shoutcast_text).contains(screen.activity.getString(R.string.metadata_current_listeners,
            Integer.parseInt(status[0]), Integer.parseInt(status[4]))));
    }

    @Test
    public void trackInfoOfTheAssetTrackAskedForJustBeforeARotationEndsItsSpinnerWhileThePlaylistReloads() {
        Screen screen = Screen.start(type);
        // The track-info request is made and the activity recreated before any queued work runs,
        // so the result has to reach the new activity.
        screen.contextMenu(Screen.TRACK_INFO, asset);
        screen.controller.recreate();
        // Android prepares again the progress dialog it saved; Robolectric keeps no managed dialogs
        screen.controller.get().showDialog(3);
        // The dialog shown again on the new activity must be gone once Host has run the pending
        // work.
        assertTrue(Host.runUntil(() -> shadowOf(screen.controller.get()).getDialogById(3) == null));
        // The recreated activity is torn down through the same controller.
        screen.controller.pause().stop().destroy();
    }

    @Test
    public void setAsRingtoneNotificationOrAlarmSoundStartsSetRingtoneService() {
        Screen screen = Screen.start(type);
        // Each pair is a context-menu action and the RingtoneManager type its intent must carry.
        int[][] actions = {{Screen.RINGTONE, RingtoneManager.TYPE_RINGTONE},
            {Screen.NOTIFICATION_SOUND, RingtoneManager.TYPE_NOTIFICATION}, {Screen.ALARM_SOUND, RingtoneManager.TYPE_ALARM}};
        for (int[] action : actions) {
            screen.contextMenu(action[0], asset);
            // A missing type extra would read as 0, which matches none of the three expected
            // types, so the check below also catches a missing extra.
            Intent intent = screen.startedService();
            assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
            AudioItem item = intent.getParcelableExtra("com.norterio.mckekeleutozen.SetRingtoneService.AUDIO_ITEM");
            assertEquals(titles.get(asset), item.title);
            assertEquals(action[1], intent.getIntExtra("com.norterio.mckekeleutozen.SetRingtoneService.RINGTONE_TYPE", 0));
        }
    }

    @Test
    public void aLiveStreamIsRefusedAsRingtone() {
        Screen screen = Screen.start(type);
        // The stream row is a live stream, so no service starts, and the toast names the ringtone
        // kind that was refused.
        screen.contextMenu(Screen.RINGTONE, stream);
        assertNull(screen.startedService());
        assertEquals(screen.activity.getString(R.string.unable_to_set_live_stream, screen.activity.getString(R.string.ringtone)),
            ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSavedPlaylistIsShownOnTheNextStartAndItsStreamWithoutStatusPageShowsItsTitleOnly() throws Exception {
        StubServer noStatusPage = StubServer.start(0, new File("stubs/www"));
        try {
            // what an earlier run left: a playlist the screen's manager saved
            String name = type.getSimpleName();
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
            expander.id = type.getName();
            // The folder mirrors the screen's asset folder: substring(5) drops the five-letter
            // Audio prefix, so Audio538694 gives Audio538694/playlist_980010_245788_538694.
            expander.folder = name + "/playlist_980010_245788_" + name.substring(5);
            // Two tracks are saved, an asset file and a stream URL on the server above, with
            // titles, descriptions and types in matching order. The JSON name is per screen, for
            // example Audio538694_playlist.json.
            new Playlist.PlaylistLoader(expander.expand(new String[] {"track1.wav", noStatusPage.url("/live.wav")},
                new String[] {"Saved Tone", "Quiet Radio"}, new String[] {"", "Saved stream"}, new String[] {"audio", "stream"}).build())
                .save(app, name + "_playlist.json");

            Screen screen = Screen.start(type);
            // The two saved rows show on start, not the titles of the screen's arrays.
            assertEquals(List.of("Saved Tone", "Quiet Radio"), screen.rows());
            trackInfo(screen, 1);
            assertEquals("Quiet Radio", Screen.dialogText(R.id.title_text));
            assertEquals("Saved stream", Screen.dialogText(R.id.description_text));
            // With no status page from the stream's server, the dialog shows no status text at
            // all.
            assertNull(Screen.dialogText(R.id.shoutcast_text));
        } finally {
            noStatusPage.stop();
        }
    }

    @Test
    public void theSeekBarMovesThePlayingTrack() {
        Screen screen = Screen.start(type);
        screen.click(R.id.play);
        SeekBar seekBar = (SeekBar) screen.activity.findViewById(R.id.seekbar);
        // 180000 ms is 3:00. Seeking to half of it, 90000 ms, must reach the service and print as
        // 1:30 (90 s).
        assertEquals(180000, seekBar.getMax());
        // Passing fromUser as true acts as a user drag; Host.run then lets the seek reach the
        // service.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 90000, true);
        Host.run();
        assertEquals(90000, Host.get(AudioService.class).getCurrentPosition());
        assertEquals("1:30", screen.text(R.id.time_current));
    }

    @Test
    public void withoutAPlaylistNextSaysSo() {
        // startOnly leaves the screen without a loaded playlist, so next has nothing to move to.
        Screen screen = Screen.startOnly(type);
        screen.click(R.id.next);
        assertEquals(screen.activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void boundToTheCacheItTakesInItsCacheFileAndItsSyncClearsATrackWhoseFileIsGone() throws Exception {
        // what an earlier run left in the screen's cache file: a download whose file is gone since
        String one = "http://127.0.0.1:18765/one.wav";
        // The cache file name is per screen, for example Audio538694_cache.dat.
        String file = type.getSimpleName() + "_cache.dat";
        // The entry claims a finished download stored at gone.wav in the cache folder, a file this
        // test never creates.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFilePath(one, new File(app.getCacheDir(), "gone.wav").getPath());
        map.setCached(one, true);
        map.setStatus(one, CacheItem.CacheState.DOWNLOADED);
        try (OutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
            map.writeTo(out);
        }

        Screen screen = Screen.start(type);
        AudioCacheService cache = Host.get(AudioCacheService.class);
        // Start must move the entry into the service's shared audio_cache.dat map and then delete
        // the screen's own file.
        assertTrue(AudioCacheService.getMap("audio_cache.dat").isCached(one));
        assertTrue(Host.runUntil(() -> !app.getFileStreamPath(file).exists()));

        // back to the screen with its playlist loaded: the sync runs on the new connection
        screen.controller.pause().stop().restart().start().resume();
        // Only after the rebind does the sync find gone.wav missing and clear the cached flag.
        assertTrue(Host.runUntil(() -> !cache.isCached(one)));
    }

    /** Opens a row's track info and waits for its dialog. */
    static void trackInfo(Screen screen, int row) {
        screen.contextMenu(Screen.TRACK_INFO, row);
        // The wait goes on while any other kind of dialog is the latest one.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog));
    }

    private static String shared(Screen screen) {
        // getNextStartedActivity consumes the intent, so each call reads the next share in order.
        Intent send = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static int array(Screen screen, String name) {
        // getIdentifier returns 0 when the screen has no array of that name.
        return screen.activity.getResources().getIdentifier(name, "array", screen.activity.getPackageName());
    }
}
