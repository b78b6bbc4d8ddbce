/*
 * Runs playlist work on the IntentService worker thread. A load request reads a playlist file and
 * keeps it only if its timestamp is young enough. An expand request rebuilds the current playlist
 * from four resource string arrays, and a save request writes a playlist to a file. Each step
 * records a PlaylistStatus in a volatile field and in private shared preferences, so static
 * helpers such as isLoading can read it from any ContextWrapper, and outcomes go out as local
 * broadcasts carrying filename, status or playlist id extras. The loaded or expanded playlist
 * lives in a static field, so a later expand or save acts on whatever the last load, expand or
 * setCurrentPlaylist left there. Cancellation arrives in onStartCommand on the main thread, which
 * sets a flag and cancels the loader or expander that onHandleIntent checks once its work returns.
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

public class Audio538708_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance and a later expand or save intent works on
     * the playlist left by an earlier load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Loader and expander are volatile because onStartCommand and onDestroy run on the main thread
     * and cancel whichever object the worker thread is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and not reset anywhere here, so once set, every later load or expand
     * handled by this instance reports a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Obtained in onCreate; every broadcast in this class goes through it, so it must exist before
     * onHandleIntent runs.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio538708_PlaylistManager() {
        super(Audio538708_PlaylistManager.class.getSimpleName());
    }

    // Requests that a playlist be loaded off disk
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    // Requests that the current playlist be expanded
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    // Requests that the current playlist be saved
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    // Requests cancellation of a load/expand task
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Sends a max age of 0, which loadPlaylist treats as no limit, so a file of any age is
     * accepted; an intent without this extra gets DEFAULT_MAX_AGE instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio538708_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Broadcast on reaching specific statuses
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // Intent extras
    /*package*/ static final String EXTRA_FILENAME = "com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.norterio.mckekeleutozen.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.norterio.mckekeleutozen.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.norterio.mckekeleutozen.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Honoured only when the filename extra is not an empty string; a null filename still passes
     * that check, and savePlaylist then ends in ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norterio.mckekeleutozen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Parameters for ACTION_EXPAND
    private static final String EXTRA_FILES_RES_ID = "com.norterio.mckekeleutozen.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.norterio.mckekeleutozen.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norterio.mckekeleutozen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.norterio.mckekeleutozen.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Private preferences file holding the status name, written by setStatus and read by
     * readStatus.
     */
    private static final String PREFERENCES_FILENAME = "com.norterio.mckekeleutozen.Audio538708.PlaylistManager";

    private static final String PREFERENCE_STATUS = "STATUS";
    /**
     * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000.
     */
    private static final long DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24;

    /**
     * Reads through a new PlaylistLoader kept in the loader field so a cancel can reach it. A
     * playlist comes back only when the load was neither cancelled nor failed and the stored
     * timestamp is fresh enough. Every other path returns null and leaves the reason in status,
     * except a cancel, which sets no status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            try {
                // Taken before the read, so age is measured from when the request started rather
                // than from the end of a slow load.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // If the loader is cancelled, no status is set here and null is returned; a
                // failure without throwing sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Accepts when maxAge is 0 or negative, or when age lies between 0 and maxAge
                    // inclusive. A timestamp in the future gives a negative age and is STALE.
                    // Example: maxAge 86,400,000 with a timestamp 90,000,000 ms before now gives
                    // STALE.
                    if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the new playlist before onHandleIntent stores
                        // it and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException fnfe) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, and the
                // not-loaded broadcast carries that distinction.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Prefix shared by every action and broadcast string; it is called while static fields
     * initialise, so it must not depend on instance state.
     */
    public static String getActionPrefix() {
        return "com.norterio.mckekeleutozen.Audio538708.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Copies id, name, folder, source, shuffle and repeat settings from the given playlist into a
     * new expander kept in the expander field. It then builds a new playlist from four parallel
     * resource string arrays; the given playlist object is not reassigned here.
     */
    private Playlist expandPlaylist(Playlist playlist, Resources res, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
        if (expander != null) {
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] trackTypes = res.getStringArray(trackTypesResId);
            expander.folder = playlist.folder;
            expander.source = playlist.source;
            expander.shuffleMode = playlist.shuffleMode;
            expander.repeatMode = playlist.repeatMode;

            return expander.expand(files, titles, descriptions, trackTypes).build();
        }
        return null;
    }

    /**
     * Writes through a PlaylistLoader built around the playlist and kept in the loader field
     * during the write. A null playlist, a null or empty filename, or an IOException all end in
     * ERROR_SAVING plus an error broadcast; only success sends the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the write so that onDestroy leaves the loader running while the
            // file is written.
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent saved = new Intent();
                saved.setAction(BROADCAST_PLAYLIST_SAVED);
                saved.addCategory(Intent.CATEGORY_DEFAULT);
                saved.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(saved);

                // Returning here keeps the success path from falling through to the error status
                // below.
                return;
            } catch(IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    // The status is also persisted so it can be read without a service instance
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, newStatus.name());
                // commit writes synchronously, so readStatus from another component sees the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers set the error status first; filename and playlist
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(Audio538708_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
            error.putExtra(Audio538708_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null)
            error.putExtra(Audio538708_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(error);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expansion both
     * helpers return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN until a status has been stored. A stored name is mapped back with valueOf,
     * which throws IllegalArgumentException for a name that PlaylistStatus does not contain.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PREFERENCE_STATUS)) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop a running load, unless a save is in progress
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Stop a running expansion
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Persisted before the read so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the intent lacks the extra; createLoadIntent always
                // supplies 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Checked after the load returns because a cancel from the main thread only
                    // flags the loader. A cancelled expander left from an earlier expansion in
                    // this instance also makes the load report a cancellation.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {

                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Only a successful load replaces the shared playlist.
                                currentPlaylist = playlist;

                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(loadedIntent);
                            }

                        } else {

                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The status extra tells receivers why nothing was loaded, such as
                            // STALE, NOT_FOUND or ERROR_LOADING set in loadPlaylist.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // While EXPANDING is stored, isExpanding, isLoading and isSaving all return true.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expanded = null;
                // Works on the shared playlist; without one the request ends in ERROR_EXPANDING
                // with no filename or id in the broadcast.
                Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    // Kept so that error broadcasts name the playlist that was asked for.
                    final String originalPlaylistId = playlist.id;

                    // A missing extra reads as 0, and that value is passed to getStringArray
                    // unchanged.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean save =
                            !"".equals(filename)
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);

                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null)
                            expanded = expandPlaylist(playlist, res, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }

                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // A cancel before any work has already been reported above.
                    } else if (expander != null && expander.isCancelled()) {
                        // The expander was cancelled while it ran, so anything it built is dropped
                        // and currentPlaylist is left unchanged.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the playlist as it was before expansion;
                            // currentPlaylist is switched to the expanded one just after.
                            AudioService.onPlaylistExpanded(playlist);

                            if (expanded != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                currentPlaylist = expanded;

                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }

                            // The save runs inline on this worker thread, moving status from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (save)
                                savePlaylist(expanded, filename);

                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            broadcastError(null, originalPlaylistId);
                        }
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; with no current playlist or no
                // filename, savePlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation should be done in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy with an earlier request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();

            // Asks the service to stop; onDestroy then cancels again any loader or expander still
            // pending or running.
            stopSelf();
        }

        // The cancel intent is still queued, so onHandleIntent later receives ACTION_CANCEL too.
        return super.onStartCommand(intent, flags, startId);
    }

}
