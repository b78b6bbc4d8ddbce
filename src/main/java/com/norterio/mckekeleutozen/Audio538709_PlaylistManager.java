/*
 * Loads, expands and saves a single playlist on the service's worker thread, and reports each
 * outcome through local broadcasts. The intent action selects the work: onHandleIntent runs
 * loadPlaylist, an inline expansion of the current playlist, or savePlaylist. Each step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so the static isLoading,
 * isSaving and isExpanding helpers can read it from any context. The loaded or expanded playlist
 * is kept in a static field that callers share. CANCEL is acted on in onStartCommand on the main
 * thread, which sets a flag and cancels the active loader or expander while the worker thread
 * checks them between steps.
 */
package com.norterio.mckekeleutozen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio538709_PlaylistManager extends IntentService {
    /**
     * Broadcast and request actions share this prefix, which getActionPrefix exposes to receivers,
     * while extras use the separate EXTRA_PREFIX, which lacks the Audio538709 segment.
     */
    private static final String ACTION_PREFIX = "com.norterio.mckekeleutozen.Audio538709.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.norterio.mckekeleutozen.PlaylistManager.extra.";

    private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

    /**
     * These broadcast actions are package-visible so that receivers can filter on them; they are
     * sent only through LocalBroadcastManager.
     */
    static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = ACTION_PREFIX+"broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
    /**
     * A value of zero or below turns off the staleness check in loadPlaylist; when the extra is
     * absent, DEFAULT_MAX_AGE_MILLISECS applies.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";

    // one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Written only by setStatus and volatile because onStartCommand and onDestroy read it on the
     * main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Names the SharedPreferences file that persists status under the key "STATUS", shared by
     * setStatus and getStatus.
     */
    private static final String privateStatusKey = "com.norterio.mckekeleutozen.Audio538709.PlaylistManager";

    /**
     * Set by a CANCEL request on the main thread and read by onHandleIntent after loading and
     * before expanding.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the current playlist outlives any one service instance and is read by
     * getCurrentPlaylist without one.
     */
    private static Playlist loadedPlaylist = null;

    private LocalBroadcastManager broadcaster;
    /**
     * Replaced for every load, save or expand, so a cancel reaches whichever worker object is
     * current.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio538709_PlaylistManager() {
        super("Audio538709_PlaylistManager");
    }

    /**
     * Puts a max age of 0, so a playlist built through this intent is accepted however old its
     * saved timestamp is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio538709_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audio538709_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Returns null when the file is cancelled, errored, stale, missing or unreadable. If the
     * loader is cancelled, no status is set here and the caller's LOADING remains; an error
     * without throwing sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The age is startTime minus the loader's saved timestamp; with maxAge 86400000
                // and a timestamp 90000000 ms before start, diff is 90000000, so the result is
                // STALE and null, and a timestamp later than start gives a negative diff, which is
                // also stale.
                final long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long endTime = loader.timestamp;
                    final long diff = startTime - endTime;
                    if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the fresh playlist here, before onHandleIntent
                        // makes it current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, a null or empty filename, or an IOException from save all fall through
        // to ERROR_SAVING and an error broadcast; success returns early after sending
        // PLAYLIST_SAVED.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // While status is SAVING, onDestroy leaves this loader uncancelled so a save in
            // progress can finish.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Audio538709_PlaylistManager.EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                return;
            } catch (final IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so static readers in other components see the new status as
     * soon as this returns; the disk write blocks the worker thread.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(privateStatusKey, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistID) {
        final Intent intent = new Intent();
        intent.setAction(Audio538709_PlaylistManager.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is whatever status holds at call time, so each caller sets the failing
        // status before calling here.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The static queries read the persisted value rather than the field, so they work without a
     * service instance and may return a status left by an earlier run.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    static boolean isLoading(final ContextWrapper context) {
        boolean result = false;
        final PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so both report true during
        // an expansion.
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isSaving(final ContextWrapper context) {
        boolean result = false;
        final PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    private static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(privateStatusKey, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // valueOf needs a constant name; the stored string is only ever written by
                // setStatus from status.name().
                playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster must exist before any intent is handled, because every result path sends
        // through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled by setting its state directly, while the expander uses cancel();
        // a loader is skipped during SAVING so a partial save is not abandoned.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so an empty or missing name
                // goes LOADING, then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // loadPlaylist leaves status at LOADING when its loader is cancelled, and this
                    // branch turns that into CANCELLED_LOADING; an expander left cancelled by an
                    // earlier expansion in the same instance also lands here.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // The current playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist see the new one.
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // set the system's playlist to this playlist
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);

                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the static current playlist, so a load or setCurrentPlaylist
                // must come first; otherwise the result is ERROR_EXPANDING with neither filename
                // nor id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlistToExpand = loadedPlaylist;
                if (playlistToExpand != null) {
                    final String playlistId = playlistToExpand.id;
                    // Each of the four extras must name a string-array resource, since every id,
                    // including the default of 0, is passed to getStringArray.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false; with the
                    // flag set, savePlaylist then rejects the null and reports ERROR_SAVING.
                    final boolean savePlaylistWhenExpanded = (!"".equals(filename) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                    final Playlist expandedPlaylist;
                    // A pending cancel is honoured before any resource is read, and the method
                    // returns without the checks further down.
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander is built from the current playlist's id and name,
                                // and these copies carry its folder, source, shuffle and repeat
                                // settings into the expanded result.
                                expander.folder = playlistToExpand.folder;
                                expander.source = playlistToExpand.source;
                                expander.shuffleMode = playlistToExpand.shuffleMode;
                                expander.repeatMode = playlistToExpand.repeatMode;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    // A cancelled expander takes precedence even when a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, and the
                        // expanded one becomes current just after.
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // set the system's playlist to this expanded playlist
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // Saving moves the status from EXPANDED to SAVING, then to SAVED or
                        // ERROR_SAVING, and sends a second broadcast after PLAYLIST_EXPANDED.
                        if (savePlaylistWhenExpanded) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and saves the static current playlist; if none is
                // set, the result is ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(Audio538709_PlaylistManager.loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here on the main thread as it arrives, rather than waiting its
            // turn in the worker queue, so it can reach a load or expansion already running.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf lets the service be destroyed, and onDestroy then repeats the
                // cancellation on any loader or expander still running or pending.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, where onHandleIntent treats it as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
