/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome to local broadcast receivers. onHandleIntent dispatches on the
 * action. LOAD runs loadPlaylist, EXPAND builds a new playlist from string-array resources plus
 * the current playlist's settings, and SAVE writes the current playlist through savePlaylist. The
 * static currentPlaylist holds the latest result across service instances, and setStatus mirrors
 * every status change into shared preferences so the static readStatus helpers can answer from any
 * ContextWrapper. A CANCEL intent is acted on in onStartCommand, before queueing, where it flags
 * the service and stops the active loader or expander.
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

public class Audio538698_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * broadcastError copies its name into every error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so it outlives the service instance between intents; it is replaced only by a
     * successful LOAD, a successful EXPAND or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by onStartCommand and never reset within an instance, so once a CANCEL arrives, any
     * later LOAD or EXPAND handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields rather than locals so onStartCommand and onDestroy, running on the main
     * thread, can cancel the work in progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * 24 hours in milliseconds (1000 * 60 * 60 * 24 = 86,400,000), which fits in an int; used only
     * when a LOAD intent carries no max-age extra.
     */
    private static final int DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24;

    public Audio538698_PlaylistManager() {
        super ("Audio538698_PlaylistManager");
    }

    /**
     * Always puts a max age of 0L, which makes loadPlaylist skip its staleness check, so a load
     * from this intent is never reported as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio538698_PlaylistManager.class);
        loadIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Every action string is this prefix plus a suffix; the literal compared for LOAD equals this
     * prefix plus "action.LOAD", so both spellings match.
     */
    public static String getActionPrefix(){
        return "com.norterio.mckekeleutozen.Audio538698.PlaylistManager.";
    }

    /**
     * All failures share one ERROR action, and receivers tell them apart by the STATUS extra, for
     * example CANCELLED_LOADING against ERROR_SAVING; null filename or id extras are simply left
     * out.
     */
    private void broadcastError (String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so the broadcast manager is ready for
        // every branch below.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.norterio.mckekeleutozen.Audio538698.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding can
                // briefly return true even for a request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Checked after loading so a cancel that arrives mid-load wins over the
                    // result: even a successfully loaded playlist is then dropped, currentPlaylist
                    // stays unchanged and the status becomes CANCELLED_LOADING.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled() ) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError (filename, null);
                        return;
                    }

                    // Status here still holds the reason set by loadPlaylist, such as NOT_FOUND,
                    // STALE or ERROR_LOADING, and it travels in the STATUS extra.
                    if (playlist == null) {
                        final Intent badIntent = new Intent();
                        badIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        badIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        badIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.STATUS", status.name());
                        badIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(badIntent);
                    } else {
                        final Intent goodIntent = new Intent();
                        goodIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        goodIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status stays FRESH as set by loadPlaylist; the loaded playlist becomes
                        // the input for later EXPAND and SAVE intents.
                        currentPlaylist = playlist;
                        goodIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME", filename);
                        goodIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(goodIntent);
                    }
                } else {
                    // Reached for a null or empty filename; no load is attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError (filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot of the static, so a concurrent setCurrentPlaylist cannot swap
                // the source playlist partway through expanding.
                final Playlist original = currentPlaylist;
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (null, null);
                    return;
                }
                final String playlistId = original.id;

                final int filesResId = intent.getIntExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // A null filename passes this test because "".equals(null) is false; savePlaylist
                // then rejects it, and the status ends as ERROR_SAVING after the expand succeeded.
                if (!"".equals(filename)
                        && intent.getBooleanExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    saveAfterExpanding = true;
                }

                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError (null, original.id);
                    return;
                } else {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the original playlist's id and name, and the
                        // lines below copy the folder, source and play modes, so the result keeps
                        // the original's identity and settings.
                        playlistExpander = new Playlist.PlaylistExpander(original.id, original.name);
                        if (playlistExpander != null) {
                            // Track data comes from the string-array resources named in the intent.
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // A local copy of the volatile field, so every step below uses the
                            // same expander even if the field is reassigned.
                            final Playlist.PlaylistExpander expander = playlistExpander;
                            expander.folder = original.folder;
                            expander.source = original.source;
                            expander.shuffleMode = original.shuffleMode;
                            expander.repeatMode = original.repeatMode;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after expand because onStartCommand can cancel the expander while expand
                // runs; playlistId was captured earlier from the original.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError (null, playlistId);
                    return;
                }

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the original playlist, not the expanded one, and is told
                    // before currentPlaylist is replaced below.
                    AudioService.onPlaylistExpanded (original);
                    if (playlist != null) {
                        final Intent goodIntent = new Intent();
                        goodIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        goodIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        goodIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(goodIntent);
                    }
                    // Runs after the EXPANDED broadcast, so receivers see PLAYLIST_EXPANDED before
                    // PLAYLIST_SAVED or an error, and the stored status ends as SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist (playlist, filename);
                    }
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current; if none has been loaded or set, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist (currentPlaylist, filename);

            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Only the success path returns early after its broadcast. A null playlist, a null or empty
     * filename and an IOException all fall through to ERROR_SAVING with the filename attached.
     */
    private void savePlaylist (Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)){
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field while the status is SAVING, which onDestroy checks before it
            // cancels this loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent goodIntent = new Intent();
                goodIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                goodIntent.addCategory(Intent.CATEGORY_DEFAULT);
                goodIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(goodIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError (filename, null);
    }

    /**
     * Returns null when the loader is cancelled or reports an error. A cancel leaves the status
     * unchanged; an error sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null) {
            try {
                // Captured before the load call, so age is measured from when the request started
                // and not from when reading finished.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                final long lastModified = playlistLoader.timestamp;
                // Example with the default max age: now 100,000,000 and timestamp 10,000,000 give
                // an age of 90,000,000, which exceeds 86,400,000, so the result is STALE; a
                // negative age, from a timestamp in the future, is also STALE.
                final long age = now - lastModified;

                // A maxAge of 0 or less turns the check off, so the playlist is always built.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // onPlaylistLoaded is called on the worker thread, before onHandleIntent
                    // decides about cancellation or broadcasts PLAYLIST_LOADED.
                    playlist = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded (playlist);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The field and the preferences are updated together; commit writes synchronously on the
     * calling thread, so the stored STATUS matches the field once this returns.
     */
    private void setStatus (PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences preferences = getSharedPreferences("com.norterio.mckekeleutozen.Audio538698.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", newStatus.name());
                prefsEditor.commit();
            }
        }
    }


    static void setCurrentPlaylist (final Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while onHandleIntent is still busy; the CANCEL intent is still queued by super
        // and reaches the empty branch later.
        if (intent != null && ("" + getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                // The loader is cancelled by setting its state directly, which its isCancelled
                // check in loadPlaylist then reports.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the stored status instead of a field, so callers need no reference to the running
     * service.
     */
    static boolean isExpanding (ContextWrapper contextWrapper){
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no STATUS key exists. Stored values are always written from name(), so
     * valueOf maps them back to the same constant.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.norterio.mckekeleutozen.Audio538698.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            final String statusString = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    static boolean isLoadingOrExpanding (ContextWrapper contextWrapper){
        final PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left running so the save can finish; a loader still loading
        // is cancelled. The expander below is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }
}
