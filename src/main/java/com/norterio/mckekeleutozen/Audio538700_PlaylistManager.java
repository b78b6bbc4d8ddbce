/*
 * Runs playlist loading, expanding, saving and cancelling as queued background jobs, one intent at
 * a time, and reports each outcome through local broadcasts. Callers start it with LOAD, EXPAND,
 * SAVE or CANCEL intents whose extras carry the file name and the resource ids. The process-wide
 * current playlist is held in a static field: LOAD and EXPAND replace it, and SAVE writes it out.
 * Each step records a status both in a field and in shared preferences, so the static query
 * methods can read progress from another component. CANCEL is acted on as soon as it arrives, by
 * flagging the active loader or expander that the worker thread is using.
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

public class Audio538700_PlaylistManager extends IntentService {

    /**
     * Every action string shares this prefix, so a receiver can filter all of this service's
     * actions by one prefix.
     */
    private static final String ACTION_PREFIX = "com.norterio.mckekeleutozen.Audio538700.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String STATUS_PREFS_NAME = "com.norterio.mckekeleutozen.Audio538700.PlaylistManager";
    private static final String STATUS_PREFS_STATUS_NAME = "STATUS";

    private static final String EXTRA_PREFIX = "com.norterio.mckekeleutozen.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Result broadcasts go out through LocalBroadcastManager, so only receivers in this process
     * see them.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Static so that it outlives any one service instance; the static getter and setter expose it
     * to the rest of the app.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Mirror of the persisted status, kept so that error and not-loaded broadcasts can report it
     * without reading preferences back.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These three are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio538700_PlaylistManager() {
        super("Audio538700_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio538700_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * The intent carries a maximum age of 0 explicitly, so loads started this way never take the
     * one-day default applied in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio538700_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the maximum age check
        long oneDayMillisecs = 0;
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, oneDayMillisecs);
        return result;
    }

    /**
     * Returns the built playlist only when the load succeeded and the file is fresh; otherwise it
     * returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long loadStartTimestamp = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Despite its name, this holds the file's age at load start. For example, with
                    // a maximum age of 86400000 and a file stamped 1000 ms before the start, the
                    // age is 1000 and the file is fresh.
                    long fileTimestamp = loadStartTimestamp - loader.timestamp;
                    // A negative age means the stamp lies in the future, which is also treated as
                    // stale; a maximum age of 0 or less skips the check altogether.
                    boolean fileIsStale = (maxAgeMillisecs > 0) && ((fileTimestamp < 0) || (fileTimestamp > maxAgeMillisecs));
                    if (fileIsStale) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        newPlaylist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before onHandleIntent
                        // publishes it as the current one and broadcasts it.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // EXPANDING is counted by both isLoading and isSaving as well, because an expansion may
        // end with a save.
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    // The status is kept in shared preferences so that other components can query it
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS_PREFS_STATUS_NAME)) {
            // The stored text must be the name of a PlaylistStatus constant, since valueOf throws
            // IllegalArgumentException for any other string.
            String statusName = prefs.getString(STATUS_PREFS_STATUS_NAME, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty file name skips saving and ends in ERROR_SAVING with
        // an error broadcast.
        Boolean ok = (playlist != null) && (filename != null) && (!"".equals(filename));
        if (ok) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                // This broadcast is sent only after the save returned without an IOException.
                broadcastManager.sendBroadcast(broadcast);
                ok = true;
            } catch (IOException e) {
                e.printStackTrace();
                ok = false;
            }
        }
        if (!ok) {
            // The status must be set before broadcastError runs, because that broadcast reports
            // the status field.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREFS_STATUS_NAME, status.name());
                // commit writes synchronously, so a readStatus call from elsewhere sees the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish; only a running or pending load is marked
        // cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default is used only when the intent has no max-age extra.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist newPlaylist = null;
                if ((filename != null) && (!"".equals(filename))) {
                    newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The cancelled flag stays set for the life of this service instance, so any later
                // load it handles is also reported as cancelled.
                boolean cancellationRequested = cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled());
                if (cancellationRequested) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (newPlaylist != null) {
                    if (newPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Reached for a stale file, a missing file or a load error; EXTRA_STATUS tells
                    // receivers which one it was.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist expandedPlaylist = null;
                Playlist baselinePlaylist = currentPlaylist;
                if (baselinePlaylist != null) {
                    playlistId = baselinePlaylist.id;
                    // Missing ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for an id of 0, so callers must supply all four
                    // ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty name turns saving off; a null name still reaches savePlaylist,
                    // which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baselinePlaylist.id);
                        return;
                    } else if (baselinePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts with the current playlist's id and name and
                            // copies its folder, source, shuffle and repeat modes, so the expanded
                            // playlist keeps those settings.
                            expander = new Playlist.PlaylistExpander(baselinePlaylist.id, baselinePlaylist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.folder = baselinePlaylist.folder;
                                expander.source = baselinePlaylist.source;
                                expander.shuffleMode = baselinePlaylist.shuffleMode;
                                expander.repeatMode = baselinePlaylist.repeatMode;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    boolean cancellationRequested = (expander != null) && expander.isCancelled();
                    if (cancellationRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the pre-expansion playlist, and only then is the
                        // current playlist replaced by the expanded one.
                        AudioService.onPlaylistExpanded(baselinePlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // A save here moves the status from EXPANDED on to SAVING and then to
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE has no playlist extra; it writes whatever playlist is current when the
                // intent reaches the front of the queue.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any remaining running or pending
                // work.
                stopSelf();
            }
        }
        // A CANCEL intent is still passed on and queued, and onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
