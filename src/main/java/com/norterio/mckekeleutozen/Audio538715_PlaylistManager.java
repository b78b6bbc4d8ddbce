/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, choosing the job by the
 * intent action in onHandleIntent. Each step records a PlaylistStatus in a volatile field and
 * mirrors it into SharedPreferences, so the static checks such as isExpanding can read it from any
 * Context without a running instance. Outcomes go out as local broadcasts (PLAYLIST_LOADED,
 * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR). The loaded or expanded
 * playlist is kept in the static currentPlaylist, which EXPAND and SAVE read, so a LOAD or
 * setCurrentPlaylist has to come first. A CANCEL intent is handled on the main thread in
 * onStartCommand, which flags the service and cancels the active loader or expander.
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
 * Intents are processed one at a time in arrival order, so a queued LOAD finishes and sets
 * currentPlaylist before a following EXPAND or SAVE reads it.
 */
public class Audio538715_PlaylistManager extends IntentService {

    // Actionlist
    public static String getActionPrefix() { return ACTIONMSGPREFIX + "." ; }
    /**
     * Action strings are this prefix plus ".action.<NAME>"; getActionPrefix returns it with the
     * trailing dot.
     */
    private static final String ACTIONMSGPREFIX = "com.norterio.mckekeleutozen.Audio538715.PlaylistManager" ;
    private static final String ACTION_LOAD = ACTIONMSGPREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTIONMSGPREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTIONMSGPREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTIONMSGPREFIX + ".action.CANCEL";

    // static Intent builder
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent with no data URI, so it always reaches this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio538715_PlaylistManager.class) ;
        // MSGPREFIX + "FILENAME" is the same key as EXTRA_FILENAME, which onHandleIntent reads.
        intent.putExtra(MSGPREFIX + "FILENAME", filename) ;

        // a max age of 0 disables the staleness check in loadPlaylist()
        intent.putExtra(MSGPREFIX + "MAX_AGE_MILLISECS", 0L) ;

        return intent ;
    }

    // Broadcast messages
    private static final String BROADCASTMSGPREFIX = "com.norterio.mckekeleutozen.Audio538715.PlaylistManager.broadcast" ;
    public static final String PLAYLIST_LOADED = BROADCASTMSGPREFIX + ".PLAYLIST_LOADED" ;
    public static final String PLAYLIST_SAVED = BROADCASTMSGPREFIX + ".PLAYLIST_SAVED" ;
    public static final String ERROR = BROADCASTMSGPREFIX + ".ERROR" ;
    public static final String PLAYLIST_NOT_LOADED = BROADCASTMSGPREFIX + ".PLAYLIST_NOT_LOADED" ;
    public static final String PLAYLIST_EXPANDED = BROADCASTMSGPREFIX + ".PLAYLIST_EXPANDED" ;

    // Extra fieldnames included in different messages
    private static final String MSGPREFIX = "com.norterio.mckekeleutozen.PlaylistManager.extra." ;
    public static final String EXTRA_FILENAME = MSGPREFIX + "FILENAME" ;
    public static final String EXTRA_PLAYLIST_ID = MSGPREFIX + "PLAYLIST_ID" ;
    public static final String EXTRA_STATUS = MSGPREFIX + "STATUS" ;
    /**
     * When this extra is absent, LOAD falls back to PLAYLIST_IS_STALE_AFTER_MILLISECS.
     */
    private static final String EXTRA_MAX_AGE = MSGPREFIX + "MAX_AGE_MILLISECS" ;
    private static final String EXTRA_FILES_RES_ID = MSGPREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = MSGPREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = MSGPREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = MSGPREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the EXPAND intent's filename is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = MSGPREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before widening to long.
     */
    private static final long PLAYLIST_IS_STALE_AFTER_MILLISECS = 24 * 60 * 60 * 1000 ;   // ...defined as one day

    // Attributes
    private volatile Playlist.PlaylistLoader fileHandler ;  // currently active fileHandler
    /**
     * Written on the worker thread and cancelled from the main thread in onStartCommand and
     * onDestroy, hence volatile; it keeps the last expander after its EXPAND ends.
     */
    private volatile Playlist.PlaylistExpander expander ;
    private LocalBroadcastManager broadcastManager ;
    /**
     * Set to true only by a CANCEL intent and never reset, so after a cancel every later LOAD and
     * EXPAND of this instance ends as cancelled.
     */
    private volatile boolean cancelled ;
    /**
     * In-memory copy of the last setStatus; broadcastError reads it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN ;   // status of Playlistmanager-background-tasks

    // currently loaded Playlist
    private static Playlist currentPlaylist = null ;

    /**
     * The name given to super names the worker thread.
     */
    public Audio538715_PlaylistManager() {
        super("Audio538715_PlaylistManager");
    }


    /**
     * Returns null on cancel, loader failure, stale file, missing file or I/O error. All but a
     * cancel set a status of their own.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Stored in the field so that onStartCommand can switch the running loader to CANCELLED.
        Playlist playlist = null ;
        fileHandler = new Playlist.PlaylistLoader() ;
        if(fileHandler != null) {
            try {
                long startloading = System.currentTimeMillis() ;
                fileHandler.load(this, filename) ;
                if(fileHandler.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING) ;
                // A cancelled loader returns null without setting a status; onHandleIntent then
                // sets CANCELLED_LOADING.
                if(fileHandler.isCancelled() || fileHandler.hasFailed()) return playlist ;
                // Age of the stored playlist at load start; e.g. timestamp 1,000 ms before start
                // gives 1000, and a timestamp later than start gives a negative value.
                long elapsedMilliseconds = startloading - fileHandler.timestamp ;

                // With maxAge 86,400,000, an age of 90,000,000 or a negative age marks the file
                // STALE and nothing is created.
                if(maxAge > 0
                        && ( elapsedMilliseconds < 0 ||
                                elapsedMilliseconds > maxAge )) {
                    setStatus(PlaylistStatus.STALE) ;
                    playlist = null ;
                }
                else {
                    playlist = fileHandler.createPlaylist(this) ;
                    setStatus(PlaylistStatus.FRESH) ;

                    // send notifier even if playlist has been found but not yet expanded
                    AudioService.onPlaylistLoaded(playlist) ;
                }
            }
            catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass; in the reverse order the
                // IOException handler would take it.
                playlist = null ;
                setStatus(PlaylistStatus.NOT_FOUND) ;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                playlist = null ;
                setStatus(PlaylistStatus.ERROR_LOADING) ;
            }
        }
        return playlist ;
    }

    /**
     * Lets other code choose the playlist that later EXPAND and SAVE intents use, without going
     * through LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist ; }

    /**
     * Saves through a new loader wrapped around p, then broadcasts PLAYLIST_SAVED with the
     * filename; any bad argument or IOException ends in ERROR_SAVING plus an ERROR broadcast.
     */
    private void savePlaylist(Playlist p, String filename) {

        // A null or empty filename or a null playlist is rejected before anything is written.
        if(p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING) ;
            broadcastError(filename, null) ;
            return ;
        }

        setStatus(PlaylistStatus.SAVING) ;

        // Assigned to the field, so a CANCEL arriving now sets this saver's state too, while
        // onDestroy leaves it alone because status is SAVING.
        fileHandler = new Playlist.PlaylistLoader(p) ;
        if(fileHandler == null) return ;

        try {
            fileHandler.save(this, filename) ;
            setStatus(PlaylistStatus.SAVED) ;

            // Notify external receivers upon successful saving
            Intent notifier = new Intent() ;
            notifier.setAction(PLAYLIST_SAVED);
            notifier.addCategory(Intent.CATEGORY_DEFAULT);
            notifier.putExtra(EXTRA_FILENAME, filename);
            // broadcastManager is set in onCreate, which runs before any intent reaches
            // onHandleIntent.
            broadcastManager.sendBroadcast(notifier) ;
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING) ;
            broadcastError(filename, null) ;
        }
    }

    /**
     * Every status change goes through here so that the field and the stored preference stay
     * equal.
     */
    private void setStatus(PlaylistStatus st) {
        status = st ;

        // ...write status into preferences such that it can be read even if this Service is inactive
        SharedPreferences pref = getSharedPreferences(ACTIONMSGPREFIX, MODE_PRIVATE) ;
        if(pref != null) {
            SharedPreferences.Editor prefEditor = pref.edit() ;
            if(prefEditor != null) {
                prefEditor.putString("STATUS", st.name() );
                // commit writes synchronously, so a readStatus right after this returns already
                // sees the new value.
                prefEditor.commit() ;
            }
        }
    }

    /**
     * Callers set the failing status first, because EXTRA_STATUS is taken from the current status
     * field.
     */
    private void broadcastError(String filename, String currentSetPlaylistID) {
        // Notify External Receivers of Error
        Intent notifier = new Intent() ;
        notifier.setAction(ERROR);
        notifier.addCategory(Intent.CATEGORY_DEFAULT);
        notifier.putExtra(EXTRA_STATUS, status.name()) ;
        if(filename != null) notifier.putExtra(EXTRA_FILENAME, filename) ;
        if(currentSetPlaylistID != null) notifier.putExtra(EXTRA_PLAYLIST_ID, currentSetPlaylistID) ;
        broadcastManager.sendBroadcast(notifier) ;
    }

    /**
     * Reads the stored status rather than the field, so it answers even when no service instance
     * exists.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING ;
    }

    /**
     * Static and shared by all instances; replaced after a successful LOAD or EXPAND.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist ;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus st = readStatus(ctx) ;
        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING ;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus st = readStatus(ctx) ;
        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING ;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    private static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus st = PlaylistStatus.UNKNOWN ;

        // read status from preferences
        SharedPreferences pref = ctx.getSharedPreferences(ACTIONMSGPREFIX, MODE_PRIVATE) ;
        if(pref != null && pref.contains("STATUS")) {
            // setStatus stores st.name(), which valueOf maps back to the same constant.
            st = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name())) ;
        }
        return st;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once per instance, before onStartCommand or onHandleIntent can run.
        broadcastManager = LocalBroadcastManager.getInstance(this) ;
    }

    /** onHandleIntent is running in a background thread, so cancelling is handled synchronously
     * in onStartCommand when an Intent with ACTION_CANCEL is received.*/
    @Override
    public void onDestroy() {
        // While saving, the loader is not switched to CANCELLED; otherwise a running or pending
        // loader is.
        if(status != PlaylistStatus.SAVING) {
            if(fileHandler != null
                    && (fileHandler.isRunning() || fileHandler.isPending())) {
                fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;
            }

        }
        // An expander that is still running or pending is cancelled whatever the status.
        if(expander != null && (expander.isRunning() || expander.isPending()) ) expander.cancel() ;

        // call super
        super.onDestroy();
    }

    /**
     * Runs on the worker thread; the CANCEL branch does nothing here because onStartCommand has
     * already acted on it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Update Status (of all Instances)
                setStatus(PlaylistStatus.LOADING) ;

                // handle asynchronous LOAD action
                String filename = intent.getStringExtra(EXTRA_FILENAME) ;
                // createLoadIntent puts 0 here, so its loads are never judged stale.
                long maxage_ms = intent.getLongExtra(EXTRA_MAX_AGE, PLAYLIST_IS_STALE_AFTER_MILLISECS) ;

                // Without a filename nothing is loaded; the ERROR broadcast then carries no
                // filename extra when it was null.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING) ;
                    broadcastError(filename, null) ;
                    return ;
                }

                Playlist playlist = loadPlaylist(filename, maxage_ms) ;

                // playlist successfully loaded and not cancelled? -> notify
                if( ! cancelled ) {
                    // [1] break if the loader was cancelled
                    if(fileHandler != null && fileHandler.isCancelled()) {
                        // The loader can be cancelled without the cancelled flag, e.g. by
                        // onDestroy, and this still ends as CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING) ;
                        broadcastError(filename, null) ;
                        return ;
                    }

                    // [2] break if the expander was cancelled
                    if(expander != null && expander.isCancelled()) {
                        // The expander field may hold the expander of an earlier EXPAND handled by
                        // this instance.
                        setStatus(PlaylistStatus.CANCELLED_LOADING) ;
                        broadcastError(filename, null) ;
                        return ;
                    }

                    // [3] everything good, so:
                    if (playlist != null) {

                        if(playlist != null) {
                            Intent notifier = new Intent();
                            notifier.setAction(PLAYLIST_LOADED);
                            notifier.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers that call getCurrentPlaylist
                            // see the new playlist.
                            currentPlaylist = playlist;

                            // ...include filename in extras such that (external) receivers can store the file
                            notifier.putExtra(EXTRA_FILENAME, filename);
                            // ...include playlist id in extras
                            notifier.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(notifier);
                        }
                        return;
                    }
                    else {
                        // ...notify receivers upon error
                        Intent notifier = new Intent() ;
                        // Sent when loadPlaylist returned null without a cancel.
                        notifier.setAction(PLAYLIST_NOT_LOADED);
                        notifier.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status is STALE, NOT_FOUND or ERROR_LOADING here, so receivers can tell
                        // why nothing was loaded.
                        notifier.putExtra(EXTRA_STATUS, status.name()) ;
                        notifier.putExtra(EXTRA_FILENAME, filename) ;
                        broadcastManager.sendBroadcast(notifier) ;
                        return ;
                    }
                }

                // -> else, publish status change
                setStatus(PlaylistStatus.CANCELLED_LOADING) ;
                broadcastError(filename, null) ;
            }
            else if(ACTION_EXPAND.equals(action)) {

                // Update Status (of all Instances)
                setStatus(PlaylistStatus.EXPANDING) ;

                // variables that are constant during expanding
                Playlist playlistToExpand ;
                // Captured up front so cancel and error broadcasts can name the playlist being
                // expanded.
                String currentSetPlaylistID ;
                int filesResID ;
                int titlesResID ;
                int descrResID ;
                int tracktypesResID ;;
                String filename ;
                boolean saveOnceExpanded ;

                // Snapshot of the static playlist, so a setCurrentPlaylist during expansion does
                // not change what is expanded.
                playlistToExpand = currentPlaylist ;

                // ...dereference currently set playlist
                if(playlistToExpand != null ) currentSetPlaylistID = playlistToExpand.id ;
                else {
                    // Without a loaded playlist, ERROR is broadcast with neither filename nor
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING) ;
                    broadcastError(null, null) ;
                    return ;
                }

                // react to commands
                filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0) ;
                titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0) ;
                descrResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0) ;
                tracktypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0) ;
                filename = intent.getStringExtra(EXTRA_FILENAME) ;
                // A null filename passes this test, and savePlaylist later rejects it with
                // ERROR_SAVING.
                saveOnceExpanded = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ;

                // playlist successfully expanded and not cancelled? -> notify
                Playlist expanded = null ;  // ...ready to be published back in Receivers
                // Checked before touching resources so a cancel that came first skips the whole
                // expansion.
                if( cancelled ) {
                    // publish status change
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING) ;
                    broadcastError(null, playlistToExpand.id) ;
                    return ;
                }
                else if(playlistToExpand != null) {
                    Resources resources = getResources() ;
                    // With no resources, expanded stays null and the code below reports
                    // ERROR_EXPANDING.
                    if(resources == null) {
                        // ...invalid context (-> unable to access resources)
                    }
                    else {

                        // read resources
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name) ;
                        if(expander != null) {
                            // The four arrays go to expand in this order: files, titles,
                            // descriptions, track types.
                            String[] filearr = resources.getStringArray(filesResID) ;
                            String[] titlearr = resources.getStringArray(titlesResID) ;
                            String[] descrarr = resources.getStringArray(descrResID) ;
                            String[] tracktypearr = resources.getStringArray(tracktypesResID) ;
                            // Folder, source, shuffle and repeat mode are copied onto the expander
                            // before expand and build run.
                            expander.folder = playlistToExpand.folder ;
                            expander.source = playlistToExpand.source ;
                            expander.shuffleMode = playlistToExpand.shuffleMode ;
                            expander.repeatMode = playlistToExpand.repeatMode ;
                            expanded = expander
                                    .expand(filearr, titlearr, descrarr, tracktypearr)
                                    .build() ;
                        }
                    }
                }

                // A cancel from onStartCommand during expand reports CANCELLED_EXPANDING rather
                // than an expansion error.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING) ;
                    broadcastError(null, currentSetPlaylistID) ;
                    return ;
                }

                if(expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED) ;

                    // notify the audio service
                    AudioService.onPlaylistExpanded(playlistToExpand) ;

                    if (expanded != null) {
                        // expanding is the last stage - so receivers can be notified now
                        Intent notifier = new Intent();
                        notifier.setAction(PLAYLIST_EXPANDED);
                        notifier.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so receivers read the expanded playlist
                        // through getCurrentPlaylist.
                        currentPlaylist = expanded;
                        notifier.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(notifier);
                    }

                    // Saving runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and SAVED or ERROR_SAVING.
                    if (saveOnceExpanded) savePlaylist(expanded, filename);

                }
                else {
                    // expanding failed in first place, NOT cancelled
                    // publish
                    setStatus(PlaylistStatus.ERROR_EXPANDING) ;
                    broadcastError(null, currentSetPlaylistID) ;
                }



            } else if (ACTION_SAVE.equals(action)) {

                // Update Status (of all Instances)
                setStatus(PlaylistStatus.SAVING) ;

                // SAVE always writes the static currentPlaylist; savePlaylist sets SAVING again
                // and checks the filename.
                String filename = intent.getStringExtra(EXTRA_FILENAME) ;

                savePlaylist(currentPlaylist, filename) ;

            } else if (ACTION_CANCEL.equals(action)) {

                // cancelling is handled in onStartCommand

            }
        }
    }

    // NOTE: onStartCommand of a subclass of IntentService must be overridden in order to set 'cancelled' synchronously
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // another intent is still being handled.
        if(intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                // The running loader and expander see the cancel at once rather than after the
                // queued work ends.
                if(fileHandler != null) fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;
                if(expander != null) expander.cancel() ;

                // Leads to onDestroy, which again cancels a loader or expander that is still
                // running or pending.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
