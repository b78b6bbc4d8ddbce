package com.norterio.mckekeleutozen;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * An audio screen started as the launcher starts it, with the host's part done (the services it
 * binds, the stand-in server, the device's decoder and storage), and acted on as a user would:
 * through its views, its options and context menus.
 */
final class Screen {

    /** The context menu's actions (menu item group ids); the item id is the row. */
    static final int RINGTONE = 1, NOTIFICATION_SOUND = 2, ALARM_SOUND = 3, SHARE = 4, TRACK_INFO = 6;

    /** The screen a test started last; the next test finds it closed. */
    private static Screen last;

    final ActivityController<? extends Activity> controller;
    final Activity activity;
    final Application app = RuntimeEnvironment.getApplication();

    private Screen(Class<? extends Activity> type) {
        Host.prepare();
        Host.serve();
        // the device: every data source plays for three minutes, an asset is known by its place in
        // the package whichever descriptor opens it, the storage is mounted and writable
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        controller = Robolectric.buildActivity(type).setup();
        activity = controller.get();
        last = this;
    }

    /**
     * Closes the screen a test started last, as the user leaving it would, and drops the cache map
     * the process kept (call after each test).
     */
    static void close() {
        if (last != null && !last.activity.isDestroyed()) last.controller.pause().stop().destroy();
        last = null;
        AudioCacheService.registerMap("audio_cache.dat", null);
    }

    /** Starts the screen and lets it load its playlist. */
    static Screen start(Class<? extends Activity> type) {
        Screen screen = new Screen(type);
        Host.run();
        return screen;
    }

    /** Starts the screen and stops before anything it started has run. */
    static Screen startOnly(Class<? extends Activity> type) {
        return new Screen(type);
    }

    /** Taps a view. */
    void click(int id) {
        activity.findViewById(id).performClick();
        Host.run();
    }

    /** Picks an item of the options menu (the services it starts are left to Host.run). */
    void menu(int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        ShadowLooper.idleMainLooper();
    }

    /** Picks an action of a row's context menu. */
    void contextMenu(int action, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(action);
        activity.onContextItemSelected(item);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The text of a view of the dialog on top, null where that view is hidden. */
    static String dialogText(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The titles of the list's rows. */
    List<String> rows() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return rows;
    }

    /** The refresh spinner (the refresh item's action view) is showing in the action bar. */
    boolean spinning() {
        return find(activity.getWindow().getDecorView()) != null;
    }

    private static ProgressBar find(View view) {
        if (view instanceof ProgressBar && !(view instanceof SeekBar) && view.isShown()) return (ProgressBar) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ProgressBar found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The settings the audio screens keep (shuffle and repeat modes). */
    SharedPreferences settings() {
        return activity.getSharedPreferences("com.norterio.mckekeleutozen.AudioActivity", Context.MODE_PRIVATE);
    }

    /** The next service the screen asked to start. */
    Intent startedService() {
        return shadowOf(app).getNextStartedService();
    }

    /** Registers title, artist, album and year tags for every asset track of the screen. */
    void tagAssets(String title, String artist, String album, String year) throws IOException {
        tag(activity.getClass().getSimpleName(), new String[] {title, artist, album, year});
    }

    private void tag(String path, String[] tags) throws IOException {
        String[] children = activity.getAssets().list(path);
        if (children.length > 0) {
            for (String child : children) tag(path + "/" + child, tags);
            return;
        }
        try (AssetFileDescriptor asset = activity.getAssets().openFd(path)) {
            DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
            for (int i = 0; i < keys.length; i++) ShadowMediaMetadataRetriever.addMetadata(source, keys[i], tags[i]);
        }
    }
}
