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

public class Audio538697_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a destroyed service instance within the process and is shared by
     * every instance and by the static getters.
     */
    private static Playlist lastPlaylist;
    
    /**
     * Written on the worker thread in onHandleIntent and read on the main thread in onStartCommand
     * and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /** If the user cancels the operation this is true. */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates an {@link Intent} that can be sent to this {@link Audio538697_PlaylistManager} to load a
     * Playlist without a maximum age.
     */
    static Intent loadIntent( Context context, String filename ) {
        // A maximum age of 0 makes loadPlaylist skip the staleness check.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio538697_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, filename );
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
        return intent;
    }

    public Audio538697_PlaylistManager() {
        super( "Audio538697_PlaylistManager" );
    }

    /**
     * Prefix of the actions and broadcasts of this service.
     */
    public static String getActionPrefix() {
        return "com.norterio.mckekeleutozen.Audio538697.PlaylistManager.";
    }
    private static final String ACTION_PREFIX = "com.norterio.mckekeleutozen.Audio538697.PlaylistManager.";

    /**
     * The "active"/last loaded playlist.
     */
    static void setLastPlaylist( Playlist value ) {
        lastPlaylist = value;
    }
    
    /** Name of the preferences that hold the manager's status. */
    private static final String PLAYLIST_MANAGER = "com.norterio.mckekeleutozen.Audio538697.PlaylistManager";
    /** Preference key of the manager's status. */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Intent actions, for Intents sent to this class
     */
    private static final String ACTION_PART = ACTION_PREFIX + "action.";
    /**
     * The action to take when loading a Playlist.
     * It expects a Filename of the Playlist to load, and an optional MaxAgeMilliSecs Extra-s.
     */
    private static final String ACTION_LOAD = ACTION_PART + "LOAD";
    /**
     * The action to take when expanding a Playlist into individual tracks.
     * It expects the intent to include Extras specifying Resource IDs for files, titles, descriptions
     * and track types.
     * Expects a SaveAfterExpanding Extra too.
     * Expects a Filename Extra if SaveAfterExpanding is true.
     */
    private static final String ACTION_EXPAND = ACTION_PART + "EXPAND";
    /**
     * The action to take when saving a Playlist.
     * It expects a Filename of the Playlist to save, and the Playlist should already be managed here
     * as the last playlist.
     */
    private static final String ACTION_SAVE = ACTION_PART + "SAVE";
    /**
     * The action to take when the user cancels the operation currently underway.
     */
    private static final String ACTION_CANCEL = ACTION_PART + "CANCEL";

    /**
     * Extra keys use this prefix, not ACTION_PREFIX, so senders must use these constants.
     */
    private static final String FIELD_PART = "com.norterio.mckekeleutozen.PlaylistManager.extra.";
    /**
     * Can be added to {@link Intent}s to provide an exact maximum age for a loaded Playlist.
     * It is ignored if a Playlist Filename is not given with the {@link #ACTION_LOAD} Action.
     * If not supplied, the maximum age defaults to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = FIELD_PART + "MAX_AGE_MILLISECS";
    /**
     * When loading or saving, the Intent sent to this Service requires the Playlist Filename
     * in this field.<br>
     * When expanding, it also requires the Filename in this extra if the
     * {@link #EXTRA_SAVE_AFTER_EXPANDING} is true.
     */
    static final String EXTRA_FILENAME = FIELD_PART + "FILENAME";
    /**
     * The ID of the playlist a broadcast refers to.
     */
    static final String EXTRA_PLAYLIST_ID = FIELD_PART + "PLAYLIST_ID";
    /**
     * A {@link Boolean} field that indicates whether the manager should save the expanded playlist
     * to {@link #EXTRA_FILENAME} after the {@link #ACTION_EXPAND} finishes.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = FIELD_PART + "SAVE_AFTER_EXPANDING";
    /**
     * Identifies the manager's status. Converted to/from an existing {@link PlaylistStatus} value.
     */
    static final String EXTRA_STATUS = FIELD_PART + "STATUS";

    /** Extra with a resource ID of the expanded playlists' files. */
    private static final String EXTRA_FILES_RES_ID = FIELD_PART + "FILES_RES_ID";
    /** Extra with a resource ID of the expanded playlists' titles. */
    private static final String EXTRA_TITLES_RES_ID = FIELD_PART + "TITLES_RES_ID";
    /** Extra with a resource ID of the expanded playlists' descriptions. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = FIELD_PART + "DESCRIPTIONS_RES_ID";
    /** Extra with a resource ID of the expanded playlists' track types. */
    private static final String EXTRA_TRACK_TYPES_RES_ID = FIELD_PART + "TRACK_TYPES_RES_ID";

    /**
     * Broadcasts.
     */
    private static final String BROADCAST_PART = ACTION_PREFIX + "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PART + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PART + "PLAYLIST_NOT_LOADED";
    /**
     * Broadcast sent when this component reports an error. Extra fields may include
     * {@link #EXTRA_FILENAME}, {@link #EXTRA_PLAYLIST_ID} and {@link #EXTRA_STATUS}.
     */
    static final String BROADCAST_ERROR = BROADCAST_PART + "ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PART + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PART + "PLAYLIST_SAVED";
    
    /**
     * Loads the Playlist from the given file, unless it is older than the given maximum age.
     */
    private Playlist loadPlaylist( String playlistFilename, long maxAgeMilliSecs ) {
        Playlist result = null;
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // The time is taken before loading, so the time spent loading does not add to the
                // file's age.
                long presentTimeMillis = System.currentTimeMillis();
                store.load( this, playlistFilename );
                // Returns null. onHandleIntent then reports CANCELLED_LOADING on cancel; on
                // failure it sends NOT_LOADED with the status ERROR_LOADING.
                if (store.isCancelled() || store.hasFailed()) {
                    if (store.hasFailed()) {
                        setStatus( PlaylistStatus.ERROR_LOADING );
                    }
                    // A cancel's been applied, so we won't continue:
                    return result;
                }
                long timeSpentMilliSecs = presentTimeMillis - store.timestamp;
                // A maximum age of 0 or less turns the age check off. A negative age (timestamp in
                // the future) counts as stale. With a maximum age of 86400000 and a file saved
                // 90000000 ms ago, the playlist is stale and null is returned.
                if (maxAgeMilliSecs > 0 && (timeSpentMilliSecs < 0
                        || timeSpentMilliSecs > maxAgeMilliSecs)) {
                    // It's stale:
                    setStatus( PlaylistStatus.STALE );
                } else {
                    result = store.createPlaylist(this);
                    setStatus( PlaylistStatus.FRESH );
                    AudioService.onPlaylistLoaded( result );
                }
            } catch (FileNotFoundException fnfe) {
                setStatus( PlaylistStatus.NOT_FOUND );
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return result;
    }

    private void savePlaylist( Playlist thisPlaylist, String filename ) {
        // Bad input reports ERROR_SAVING without ever entering SAVING.
        if (thisPlaylist == null || filename == null || "".equals( filename )) {
            // Error:
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
            return;
        }
        // Stores the new Playlist:
        setStatus( PlaylistStatus.SAVING );
        store = new Playlist.PlaylistLoader( thisPlaylist );
        if (store == null) {
            return;
        }
        try {
            store.save( this, filename );
            setStatus( PlaylistStatus.SAVED );
            Intent broadcast = new Intent();
            broadcast.setAction( BROADCAST_PLAYLIST_SAVED );
            broadcast.addCategory( Intent.CATEGORY_DEFAULT );
            broadcast.putExtra( EXTRA_FILENAME, filename );
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException ioex) {
            ioex.printStackTrace();
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        }
    }

    /**
     * Committed synchronously so the static isLoading/isSaving/isExpanding checks see the new
     * value. broadcastError sends the current status, so this must be called before it.
     */
    private void setStatus( PlaylistStatus newStatus ) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences( PLAYLIST_MANAGER, MODE_PRIVATE );
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString( PREF_STATUS, newStatus.name() );
        editor.commit();
    }

    /**
     * Carries the status current at call time, so callers set the failure status first.
     */
    private void broadcastError( String filename, String playlistID ) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
        broadcast.putExtra( EXTRA_STATUS, status.name() );
        if (filename != null) {
            broadcast.putExtra( EXTRA_FILENAME, filename );
        }
        if (playlistID != null) {
            broadcast.putExtra( EXTRA_PLAYLIST_ID, playlistID );
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static boolean isExpanding( ContextWrapper forContext ) {
        return (getStatus( forContext ) == PlaylistStatus.EXPANDING);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * EXPANDING counts as loading here, and also as saving in isSaving.
     */
    static boolean isLoading( ContextWrapper forContext ) {
        PlaylistStatus state = getStatus( forContext );
        return (state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving( ContextWrapper forContext ) {
        PlaylistStatus state = getStatus( forContext );
        return (state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING);
    }

    /**
     * The stored string must be a PlaylistStatus name, since valueOf throws otherwise. Only
     * setStatus writes it, using name().
     */
    private static PlaylistStatus getStatus( ContextWrapper forContext ) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = forContext.getSharedPreferences( PLAYLIST_MANAGER, MODE_PRIVATE );
        if (prefs == null) {
            return status;
        }
        if (prefs.contains( PREF_STATUS )) {
            status = PlaylistStatus.valueOf( prefs.getString( PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()) );
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needs the service Context, so it is created here. onCreate runs before any intent is
        // delivered.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not cancelled, so destroying the service does not stop a
        // write that is underway.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isPending() || store.isRunning())) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
	    super.onDestroy();
    }

    @Override
	protected void onHandleIntent( Intent intent ) {
        // The intent may be null when the system restarts the service after its process was
        // killed.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals( action )) {
            setStatus( PlaylistStatus.LOADING );
            final String filename = intent.getStringExtra( EXTRA_FILENAME );
            // The default is one day: 24 × 60 × 60 × 1000 = 86400000 ms. loadIntent passes 0,
            // which turns the age check off.
            long maxAgeMilliSecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS,
                    86400000L );
            Playlist loadedPlaylist = null;
            // A null or empty filename reports ERROR_LOADING without trying to load.
            if (filename == null || "".equals( filename )) {
                setStatus( PlaylistStatus.ERROR_LOADING );
                broadcastError( filename, null );
                return;
            }
            loadedPlaylist = loadPlaylist( filename, maxAgeMilliSecs );
            // If Cancelled within loadPlaylist(), we won't continue:
            if (cancelled || (store != null && store.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus( PlaylistStatus.CANCELLED_LOADING );
                broadcastError( filename, null );
                return;
            }
            if (loadedPlaylist != null) {
                // Broadcast the ID of the Playlist that's just been loaded:
                if (loadedPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction( BROADCAST_PLAYLIST_LOADED );
                    broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                    // The loaded playlist becomes the last playlist:
                    Audio538697_PlaylistManager.lastPlaylist = loadedPlaylist;
                    broadcast.putExtra( EXTRA_FILENAME, filename );
                    broadcast.putExtra( EXTRA_PLAYLIST_ID, loadedPlaylist.id );
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                Intent broadcast = new Intent();
                broadcast.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                broadcast.putExtra( EXTRA_STATUS, status.name() );
                broadcast.putExtra( EXTRA_FILENAME, filename );
                broadcastManager.sendBroadcast( broadcast);
            }

        } else if (ACTION_EXPAND.equals( action )) {
            setStatus( PlaylistStatus.EXPANDING );
            Playlist expanded = null;
            Playlist unexpanded = Audio538697_PlaylistManager.lastPlaylist;
            if (unexpanded == null) {
                setStatus( PlaylistStatus.ERROR_EXPANDING );
                broadcastError( null, null );
                return;
            }
            String playlistID = unexpanded.id;
            // All four IDs are required: Resources.getStringArray throws
            // Resources.NotFoundException for the default ID 0.
            int filesResID = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
            int titlesResID = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
            int descriptionsResID = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
            int trackTypesResID = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
            String filename = intent.getStringExtra( EXTRA_FILENAME );
            // An empty filename turns saving off. A null filename passes this test, and
            // savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !("".equals( filename ))
                    && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
            // If the operation was cancelled, we won't continue:
            if (cancelled) {
                expanded = null;
                setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                broadcastError( null, unexpanded.id );
                return;
            } else {
                if (unexpanded != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(unexpanded.id,
                                unexpanded.name);
                        if (expander != null) {
                            String[] files = res.getStringArray( filesResID );
                            String[] titles = res.getStringArray( titlesResID );
                            String[] descriptions = res.getStringArray( descriptionsResID );
                            String[] trackTypes = res.getStringArray( trackTypesResID );
                            expander.folder = unexpanded.folder;
                            expander.source = unexpanded.source;
                            expander.shuffleMode = unexpanded.shuffleMode;
                            expander.repeatMode = unexpanded.repeatMode;
                            expanded = expander.expand(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }
            }
            // Checked before the result so a cancelled expansion reports CANCELLED_EXPANDING even
            // if build() returned a playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                broadcastError( null, playlistID );
                return;
            }
            if (expanded != null) {
                setStatus( PlaylistStatus.EXPANDED );
                AudioService.onPlaylistExpanded( unexpanded );
                if (expanded != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction( BROADCAST_PLAYLIST_EXPANDED );
                    broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                    // The expanded playlist becomes the last playlist:
                    Audio538697_PlaylistManager.lastPlaylist = expanded;
                    broadcast.putExtra( EXTRA_PLAYLIST_ID, expanded.id );
                    broadcastManager.sendBroadcast( broadcast );
                }
                // Saving runs after the EXPANDED broadcast, and it replaces the status with SAVING
                // and then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist( expanded, filename);
                }
            } else {
                setStatus( PlaylistStatus.ERROR_EXPANDING );
                broadcastError( null, playlistID );
            }
        } else if (ACTION_SAVE.equals( action )) {
            setStatus( PlaylistStatus.SAVING );
            String filename = intent.getStringExtra( EXTRA_FILENAME );
            // Saves whatever playlist was last loaded, expanded or set through setLastPlaylist. If
            // there is none, the result is ERROR_SAVING.
            Playlist thisPlaylist = Audio538697_PlaylistManager.lastPlaylist;
            savePlaylist( thisPlaylist, filename );
        } else if (ACTION_CANCEL.equals( action )) {
            // Handled in onStartCommand().
        }
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        // CANCEL is handled here and not in onHandleIntent because IntentService queues intents on
        // one worker thread, so a queued cancel would only run after the work it means to stop.
        // This runs at once, on the main thread.
        if (intent != null && ACTION_CANCEL.equals( intent.getAction() )) {
            // Nothing resets this flag, so it lasts for the rest of this service instance's life.
            cancelled = true;
            if (store != null) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            this.stopSelf();
        }
        // The CANCEL intent still goes to super, so it is also queued and later reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
