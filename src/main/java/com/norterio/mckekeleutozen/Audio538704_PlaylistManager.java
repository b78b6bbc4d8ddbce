/*
 * Runs playlist load, expand, save and cancel requests on the worker thread of an IntentService,
 * and reports each outcome as a local broadcast whose action starts with the prefix from
 * getActionPrefix. Load reads a file through a PlaylistLoader and rejects it when its timestamp is
 * outside a maximum age. Expand builds a new playlist from four string-array resources plus
 * settings copied from the current playlist. Save writes a playlist through a loader built from
 * it. The current playlist lives in a static field read by later requests, and every status change
 * is also stored in private SharedPreferences so the static helpers can query progress from any
 * context.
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
 * <p/>
 */
public class Audio538704_PlaylistManager extends IntentService {

    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Used to build the incoming action names (action.LOAD, action.EXPAND, action.SAVE,
     * action.CANCEL) and every outgoing broadcast action.
     */
    public static String getActionPrefix() {
        return "com.norterio.mckekeleutozen.Audio538704.PlaylistManager.";
    }
    /**
     * Static, so a later EXPAND or SAVE handled by a new service instance still sees the playlist
     * from an earlier LOAD or from setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Replaced by each load, save or expand; held in fields so onStartCommand and onDestroy, on
     * the main thread, can flag the object the worker is using.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set by a CANCEL intent and never cleared in this instance, so LOAD and EXPAND requests
     * handled afterwards by the same instance report cancellation.
     */
    private volatile boolean cancelled = false;

    public Audio538704_PlaylistManager() {
        super("Audio538704_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader field holds the saving loader, so it is left alone; otherwise a
        // pending or running load is marked cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING && (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Without a MAX_AGE extra the limit is 24*60*60*1000 = 86,400,000 ms, one day;
            // createLoadIntent passes 0, which loadPlaylist treats as no limit.
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME");
                long maxAgeMilliseconds = intent.getLongExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24 * 60 * 60 * 1000);
                // A null or empty filename fails before any loader is made; when null, the error
                // broadcast carries no FILENAME extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Success is reported only if neither the service flag nor the loader or
                    // expander reports cancellation; a stale, missing or unreadable file still
                    // reaches this branch and becomes PLAYLIST_NOT_LOADED, with the STATUS extra
                    // naming the reason.
                    if (!cancelled &&
                            ((playlistLoader == null || !playlistLoader.isCancelled()) &&
                                    (playlistExpander == null || !playlistExpander.isCancelled()))) {
                                    if (playlist != null) {
                                        Intent broadcastIntent = new Intent();
                                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        // The current playlist changes only after an uncancelled,
                                        // successful load.
                                        currentPlaylist = playlist;
                                        broadcastIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME", filename);
                                        broadcastIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                        localBroadcastManager.sendBroadcast(broadcastIntent);
                                    } else {
                                        Intent broadcastIntent = new Intent();
                                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        broadcastIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.STATUS", status.name());
                                        broadcastIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME", filename);
                                        localBroadcastManager.sendBroadcast(broadcastIntent);
                                    }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once, so the rest of this request works on the same playlist even if
                // setCurrentPlaylist replaces it meanwhile.
                Playlist sourcePlaylist = currentPlaylist;
                String playlistId = "";
                Playlist playlist = null;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    // Each id names a string-array resource; the four arrays are handed together
                    // to expand.
                    int caseId = intent.getIntExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME");
                    // Needs both the flag and a filename other than the empty string; a null
                    // filename passes here, but savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        // Cancelled before expanding started
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, sourcePlaylist.id);
                        playlist = null;
                    } else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander gets the source id and name; folder, source, shuffle
                            // and repeat modes are copied before expand so the built playlist
                            // keeps them.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    sourcePlaylist.id, sourcePlaylist.name);
                            if (playlistExpander != null) {

                                String[] filesToExpand = res.getStringArray(caseId);
                                String[] filesToExpandTitles = res.getStringArray(titlesResId);
                                String[] filesToExpandDescriptions = res.getStringArray(descriptionsResId);

                                String[] filesTypes = res.getStringArray(typesResId);
                                playlistExpander.folder = sourcePlaylist.folder;
                                playlistExpander.source = sourcePlaylist.source;
                                playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
                                playlistExpander.repeatMode = sourcePlaylist.repeatMode;
                                // Runs on this worker thread; a CANCEL arriving meanwhile calls
                                // cancel on this same expander through the field, which the checks
                                // below pick up.
                                playlist = playlistExpander.expand(
                                        filesToExpand, filesToExpandTitles, filesToExpandDescriptions, filesTypes)
                                        .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // Outcomes are tested in order: cancelled before start, cancelled during
                    // expand, success, then error.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported before expanding started.
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the source playlist, not the expanded one,
                        // before the broadcast goes out.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current, so a following SAVE writes
                            // it.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    // With no current playlist the error broadcast carries neither filename nor
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME");
                // Writes whatever playlist is current; a null playlist or a missing or empty
                // filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                //Handled by onStartCommand
            }
        }
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, failed or cancelled, and the
     * status records which. After a cancelled load the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Time is taken before the load, so age is measured from when the request started.
                long before = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long ageMilliSecs = before - playlistLoader.timestamp;
                    // Example: with a limit of 86,400,000 ms and a timestamp 90,000,000 ms before
                    // the start, the age exceeds the limit and the result is STALE with a null
                    // playlist; a timestamp after the start gives a negative age, also STALE. A
                    // limit of 0 or less accepts any age.
                    if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent decides
                        // whether to broadcast it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before IntentService queues it, so a
        // CANCEL can reach the loader or expander the worker is using right now.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent then takes its empty
        // branch.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Max age 0 disables the age check, so a load from this intent never returns STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Audio538704_PlaylistManager.class);
        intent.setAction(getActionPrefix() + "action.LOAD");
        intent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Sets the playlist that later EXPAND and SAVE requests start from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the shared field with status SAVING, so onDestroy recognises a save and does
            // not cancel it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so readStatus called from another component sees the new
        // status once this returns.
        SharedPreferences prefs = getSharedPreferences("com.norterio.mckekeleutozen.Audio538704.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS comes from the current field, so every caller sets the status before calling
        // this.
        broadcastIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        // The static helpers read the stored status, not the field, so they work from any
        // ContextWrapper without a service instance.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.norterio.mckekeleutozen.Audio538704.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // setStatus stores enum names, so valueOf maps them back; without a stored STATUS
                // the result stays UNKNOWN.
                readStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return readStatus;
    }
}
