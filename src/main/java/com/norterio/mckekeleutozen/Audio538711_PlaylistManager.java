/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. A load reads a station list file and can
 * reject it as stale. An expand builds a fuller playlist from four string-array resources on top
 * of the current one, and a save writes the current playlist to a file. The result is kept in the
 * static currentPlaylist, which later expand and save requests read, so a load or
 * setCurrentPlaylist must come first. Progress is mirrored into private SharedPreferences so the
 * static isLoading, isSaving and isExpanding checks work from any context, while cancel requests
 * bypass the worker queue through onStartCommand.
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

public class Audio538711_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.norterio.mckekeleutozen.Audio538711.PlaylistManager.";
    private static final long ONE_DAY_IN_MILLISECS = 86400000L;
    /**
     * These four fields are volatile because onStartCommand and onDestroy run on the main thread
     * while onHandleIntent reads and writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request; it is checked after a load finishes and before an expand
     * starts.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives this service instance, which an IntentService stops once its
     * queue is empty; expand, save, getCurrentPlaylist and setCurrentPlaylist all share it.
     */
    private static Playlist currentPlaylist;

    public Audio538711_PlaylistManager() {
        super("Audio538711_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone so that stopping the service mid-save does not drop the
        // write; savePlaylist reuses the loader field, so without this check the save's loader
        // would be cancelled too.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null) {
                if(loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // Expansion is cancelled whatever the status is.
        if(expander != null) {
            if(expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int i, int i1) {
        if(intent != null) {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued here, and onHandleIntent ignores it when it comes up.
        return super.onStartCommand(intent, i, i1);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null)
            return;
        String action = intent.getAction();
        if(ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String stationListFileName = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra means a one-day limit; createLoadIntent passes 0, which turns the
            // staleness check off.
            long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);

            // Empty or missing names fail before any loader is created, and the error broadcast
            // then carries no filename for a null name.
            if(stationListFileName == null || "".equals(stationListFileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(stationListFileName, null);
                return;
            }

            Playlist newPlaylist = loadPlaylist(stationListFileName, maxAgeMilliSecs);
            // Checked after loading because a cancel can arrive on the main thread at any moment
            // during loadPlaylist; a cancelled load reports CANCELLED_LOADING through the error
            // broadcast instead of the not-loaded one.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(stationListFileName, null);
                return;
            }

            if (newPlaylist != null) {
                if (newPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so receivers that call
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = newPlaylist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, stationListFileName);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                // A null result without cancellation means STALE, NOT_FOUND or ERROR_LOADING; the
                // status name travels in the broadcast so receivers can tell, for example, a stale
                // file from a missing one.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, stationListFileName);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }else if(ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works from the playlist left by an earlier load or setCurrentPlaylist;
            // with none, it fails at once with ERROR_EXPANDING.
            Playlist playlist = currentPlaylist;
            if(playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist newPlaylist = null;
            String playlistId = playlist.id;

            // Each resource id defaults to 0 when absent, and every one is passed to
            // getStringArray, so callers must supply all four.
            int filenamesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String stationListFileName = intent.getStringExtra(EXTRA_FILENAME);

            // A null filename still passes the empty-string test, since "".equals(null) is false;
            // savePlaylist then rejects it and reports ERROR_SAVING after the expansion has
            // succeeded.
            boolean saveAfterExpanding = (!"".equals(stationListFileName))
                    && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            if(cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                    if (expander != null) {
                        String[] allFilePaths = resources.getStringArray(filenamesRes);
                        String[] allTitles = resources.getStringArray(titlesRes);
                        String[] allDescriptions = resources.getStringArray(descriptionsRes);
                        String[] allTrackTypeDescriptions = resources.getStringArray(trackTypesRes);

                        // The folder, source, shuffle and repeat modes are copied so the expanded
                        // playlist keeps the playback settings of the current one.
                        expander.folder = playlist.folder;
                        expander.source = playlist.source;
                        expander.shuffleMode = playlist.shuffleMode;
                        expander.repeatMode = playlist.repeatMode;

                        newPlaylist = expander.expand(allFilePaths, allTitles, allDescriptions, allTrackTypeDescriptions).build();
                    }
                }
            }

            // The expander may have been cancelled from the main thread during expand, and that
            // wins over any playlist it returned.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (newPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // Saving runs in this same worker call after the expanded broadcast, so receivers
                // learn of the new playlist before the file write finishes.
                if(saveAfterExpanding) {
                    savePlaylist(newPlaylist, stationListFileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }else if(ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds; a null playlist or a null or empty filename
            // ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }else if(ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PREFIX = "com.norterio.mckekeleutozen.PlaylistManager.extra.";

    final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * A max age of 0 means the file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio538711_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Reads the persisted status, so it works from any component and not only from this service.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving too, since an expansion may end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        Audio538711_PlaylistManager.currentPlaylist = playlist;
    }

    private Playlist loadPlaylist(String stationListFileName, long maxAgeMilliSecs) {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                long start = System.currentTimeMillis();
                loader.load(this, stationListFileName);
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    // This is the age of the stored data at the start of this load. With a one-day
                    // limit and a timestamp two days back, timeSinceLoad is 172800000, above
                    // 86400000, so the result is STALE; a negative value, meaning a timestamp
                    // later than now, is treated as stale too.
                    long timeSinceLoad = start - loader.timestamp;

                    // a non-positive max age disables the staleness check
                    if ((maxAgeMilliSecs > 0L) && ((timeSinceLoad < 0L) || (timeSinceLoad > maxAgeMilliSecs))) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    newPlaylist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(newPlaylist);
                    return newPlaylist;
                } else if(!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its parent IOException, so a missing file
                // is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }
    private void savePlaylist(Playlist newPlaylist, String filename) {
        if(newPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set again here because expand calls this directly while the status is EXPANDED; SAVING
        // keeps onDestroy from cancelling this loader.
        setStatus(PlaylistStatus.SAVING);

        // This replaces any load loader, so from now on cancel requests set their state on this
        // save's loader.
        loader = new Playlist.PlaylistLoader(newPlaylist);
        if(loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when save throws an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before the call, which tells receivers which step failed.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Each change is committed synchronously on the calling thread, so a getStatus call made after
     * this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PREFERENCE_NAME_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }
    static final String PREFERENCES_NAME = "com.norterio.mckekeleutozen.Audio538711.PlaylistManager";
    static final String PREFERENCE_NAME_STATUS = "STATUS";

    private static PlaylistStatus getStatus(ContextWrapper context) {
        // A missing key or null preferences yield UNKNOWN; the stored string must be a
        // PlaylistStatus name, as setStatus writes it, for valueOf to accept it.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if(prefs != null) {
            if(prefs.contains(PREFERENCE_NAME_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
}
