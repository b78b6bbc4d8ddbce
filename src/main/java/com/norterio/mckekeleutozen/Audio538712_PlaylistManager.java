/*
 * Loads, expands and saves playlists on the IntentService worker thread, reporting each outcome
 * through local broadcasts. onHandleIntent dispatches on the intent action: LOAD goes through
 * loadPlaylist, EXPAND builds a new playlist from four string-array resources with a
 * PlaylistExpander, and SAVE writes the static current playlist through savePlaylist. Each step
 * records its PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static helpers such as isLoading can read it without a service instance. The static
 * currentPlaylist carries state between requests: LOAD and EXPAND set it, and EXPAND and SAVE read
 * it, so EXPAND needs an earlier successful LOAD or a setCurrentPlaylist call. CANCEL is acted on
 * in onStartCommand on the main thread, so it can reach a worker that is still busy.
 */
package com.norterio.mckekeleutozen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.norterio.mckekeleutozen.Playlist.PlaylistExpander;
import com.norterio.mckekeleutozen.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio538712_PlaylistManager extends IntentService {
    
    private static final String ACTION_PREFIX = "com.norterio.mckekeleutozen.Audio538712.PlaylistManager.";
    
    private static final String EXTRA_PREFIX = "com.norterio.mckekeleutozen.PlaylistManager.";
    
    /**
     * These fields are written on the worker thread in onHandleIntent and read or changed from
     * onStartCommand and onDestroy on the main thread; volatile makes each write visible across
     * those threads.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL request; LOAD checks it after loading and EXPAND checks it before expanding.
     */
    private volatile boolean cancelled;
    
    private LocalBroadcastManager broadcaster;
    
    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty; getCurrentPlaylist and setCurrentPlaylist expose it to the package.
     */
    private static Playlist currentPlaylist;
    
    public static final String ACTION_LOAD 					= ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND				= ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE     				= ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL     			= ACTION_PREFIX + "action.CANCEL";
    
    private static final String BROADCAST_PREFIX			= ACTION_PREFIX + "broadcast.";
    
    public static final String BROADCAST_PLAYLIST_LOADED	= BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED		= BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED	= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR				= BROADCAST_PREFIX + "ERROR";
    
    public static final String EXTRA_FILENAME              	= EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID           	= EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS             	= EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS		= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID       	= EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID      	= EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID	= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID		= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING	= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    /**
     * 86,400,000 ms, used as LOAD's maximum age only when the intent carries no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    public static final int ONE_DAY_MILLISECS				= 24 * 60 * 60 * 1000;
    
    public Audio538712_PlaylistManager() {
        super("Audio538712_PlaylistManager");
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /**
     * EXPANDING counts as loading here and also as saving in isSaving, since an expand may end
     * with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Reads the status that setStatus persists under the same preferences name, and returns
     * UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus constant name.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.norterio.mckekeleutozen.Audio538712.PlaylistManager",
                Context.MODE_PRIVATE
        );
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A max age of 0 makes loadPlaylist accept the saved file however old it is, because it treats
     * maxAge <= 0 as no limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        
        Intent intent = new Intent(
                Audio538712_PlaylistManager.ACTION_LOAD,
                null,
                context,
                Audio538712_PlaylistManager.class
        );
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Runs on the main thread before the intent is queued, which lets CANCEL mark the loader and
     * expander that the worker is using right now. The intent is still passed to super, so CANCEL
     * also reaches onHandleIntent, where its branch does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
        
        // A loader used for a save is left running, so a file write is not cut short; loads and
        // expands are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && 
               (playlistLoader.isRunning() || playlistLoader.isPending())
            ) {
                playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        if (playlistExpander != null && 
           (playlistExpander.isRunning() || playlistExpander.isPending())
        ) {
            playlistExpander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        
        final String action = intent.getAction();
        
        // The cancel check comes after loading, so a cancel wins over a result. loadPlaylist may
        // already have set FRESH and called AudioService.onPlaylistLoaded before the status is
        // overwritten with CANCELLED_LOADING.
        if (ACTION_LOAD.equals(action)) {
            
            setStatus(PlaylistStatus.LOADING);
            
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, a file older than one day is reported as STALE instead of being
            // loaded.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
            Playlist playlist = null;
            
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else {
                playlist = loadPlaylist(filename, maxAge);
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                              || (playlistExpander != null && playlistExpander.isCancelled())) {
                    
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // This is the status loadPlaylist left behind: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                else {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // Set before the broadcast so that receivers calling getCurrentPlaylist
                        // see the playlist they are told about.
                        currentPlaylist = playlist;
                        
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }
        }
        
        else if (ACTION_EXPAND.equals(action)) {
            
            setStatus(PlaylistStatus.EXPANDING);
            
            Playlist newPlaylist = null;
            boolean save = false;
            String filename = null;
            String finishedPlaylistId = null;
            
            // Copied to a local so that a setCurrentPlaylist call during the expansion cannot swap
            // the source playlist partway through.
            final Playlist playlist = currentPlaylist;
            boolean playlistIsEmpty = playlist == null;
            
            if (playlistIsEmpty) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
            else {
                finishedPlaylistId = playlist.id;
                
                // Each ID defaults to 0, and Resources.getStringArray(0) throws
                // Resources.NotFoundException, so the caller must supply all four extras.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // A null filename passes this test, because "".equals(null) is false. savePlaylist
                // then rejects it and broadcasts ERROR_SAVING after EXPANDED has already been
                // sent.
                save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                // Checked before any expansion work; the early return skips the rest of the
                // branch, including the save.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // A new expander is made per request and is stored in the field so that
                        // CANCEL and onDestroy can reach it. Folder, source, shuffle mode and
                        // repeat mode are copied over so the expanded playlist keeps the source's
                        // settings.
                        playlistExpander = playlistExpander = new PlaylistExpander(playlist.id, playlist.name);
                        if (playlistExpander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.folder   = playlist.folder;
                            playlistExpander.source  = playlist.source;
                            playlistExpander.shuffleMode      = playlist.shuffleMode;
                            playlistExpander.repeatMode  = playlist.repeatMode;
                            newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                
                // A cancel during expand is reported as CANCELLED_EXPANDING even when build()
                // returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, finishedPlaylistId);
                }
                else {
                    if (newPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, finishedPlaylistId);
                    }
                    else {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // Replaced before the broadcast, so receivers and any later SAVE see
                            // the expanded playlist.
                            currentPlaylist = newPlaylist;
                            
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        
                        // The save runs after the EXPANDED broadcast, so the status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                }
            }
        }
        
        else if (ACTION_SAVE.equals(action)) {
            
            // Set here as well as in savePlaylist so that isSaving is true from the start. A null
            // currentPlaylist or an empty filename ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }
        
        else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }
    
    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the file is
     * young enough; otherwise it returns null and leaves a status for the caller's broadcast. For
     * example, with maxAge 86,400,000 and a timestamp 25 hours old, actualAge is 90,000,000, which
     * is too old, so the status is STALE and the result is null. A timestamp in the future gives a
     * negative age, which is also treated as stale.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        
        Playlist result = null;
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load, so the time the load itself takes is not counted in the
                // file's age.
                final long currentTime = System.currentTimeMillis();
                
                playlistLoader.load(this, filename);
                // When the loader was cancelled without failing, no status is set here; it stays
                // LOADING and onHandleIntent detects the cancel.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) { // Not cancelled or failed
                    final long actualAge = currentTime - playlistLoader.timestamp;
                    if (maxAge <= 0l || (actualAge >= 0l && actualAge <= maxAge)) { // Up-to-date playlist
                        
                        result = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                    else { // Stale local file
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    
    /**
     * Only a successful save returns early after the SAVED broadcast. A null playlist, a null or
     * empty filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        
        if (playlist != null && filename != null && !"".equals(filename)) {
            
            setStatus(PlaylistStatus.SAVING);
            
            // Replaces the field, so a later CANCEL marks this save loader; onDestroy skips it
            // while the status is SAVING.
            playlistLoader = new PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * The field feeds broadcasts from this instance, and the preferences feed the static readers.
     * commit writes synchronously, so a getStatus call right after this sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        
        SharedPreferences prefs = getSharedPreferences(
                "com.norterio.mckekeleutozen.Audio538712.PlaylistManager", 
                Context.MODE_PRIVATE
        );
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * EXTRA_STATUS is read from the field, so callers must call setStatus before this; every call
     * in this class does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
