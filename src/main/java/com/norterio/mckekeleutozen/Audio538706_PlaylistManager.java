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
import com.norterio.mckekeleutozen.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist loading, saving and expanding.
 * Depending on the passed intent's action, it will load, save or expand a playlist using a {@link PlaylistLoader}
 * or a {@link PlaylistExpander} instance.
 */
public class Audio538706_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
     * IntentService worker thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Static, so the playlist outlives any one service instance; EXPAND and SAVE read it rather
     * than taking a playlist in the intent.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Stays true for the rest of this instance's life once a CANCEL intent arrives.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    /**
     * Creates an intent that makes this service load a playlist.
     * When the intent gets passed to the service, {@link #onHandleIntent(Intent)} method will be called.
     * It loads and builds the playlist, then calls {@link AudioService#onPlaylistLoaded(Playlist)}
     *
     * @param context  Context that this method was called from
     * @param filename filename of the playlist to load.
     * @return an intent with the LOAD action and a maximum age of 0, so the playlist is never treated as stale
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The action must match the LOAD string compared in onHandleIntent, so both depend on
        // getActionPrefix.
        Intent intent = new Intent(Audio538706_PlaylistManager.getActionPrefix() + "action.LOAD",
                null, context, Audio538706_PlaylistManager.class);
        intent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME", filename);
        // Zero switches the age check off in loadPlaylist. Without this extra the 24-hour default
        // would apply.
        intent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Retrieves action prefix
     *
     * @return current prefix to use in intent's action names.
     */
    public static String getActionPrefix() {
        return "com.norterio.mckekeleutozen.Audio538706.PlaylistManager.";
    }

    /**
     * The service handles intents with the following actions:
     * <ul>
     * <li>{@code com.norterio.mckekeleutozen.Audio538706.PlaylistManager.action.LOAD} with FILENAME,
     * MAX_AGE_MILLISECS extras</li>
     * <li>{@code com.norterio.mckekeleutozen.Audio538706.PlaylistManager.action.EXPAND} with FILES_RES_ID,
     * TITLES_RES_ID, DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID extras plus optional SAVE_AFTER_EXPANDING
     * boolean with FILENAME if follow-up save is needed</li>
     * <li>{@code com.norterio.mckekeleutozen.Audio538706.PlaylistManager.action.SAVE} with FILENAME extra</li>
     * <li>{@code com.norterio.mckekeleutozen.Audio538706.PlaylistManager.action.CANCEL}, handled in
     * {@link #onStartCommand(Intent, int, int)}</li>
     * </ul>
     */
    public Audio538706_PlaylistManager() {
        super("Audio538706_PlaylistManager");
    }

    /**
     * Sets {@link #currentPlaylist} to passed playlist.
     * @see #onHandleIntent(Intent)
     * @param playlist the playlist to be held as the current one
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio538706_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves passed playlist into a local file. Playlist objects other than {@link #currentPlaylist} can
     * be passed. On success a {@code com.norterio.mckekeleutozen.Audio538706.PlaylistManager.broadcast.PLAYLIST_SAVED}
     * broadcast is sent, otherwise an error broadcast.
     *
     * @param playlist playlist to be saved
     * @param filename filename to save playlist under
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(Audio538706_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on rejected input or on an IOException from the save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the current {@link PlaylistStatus status} and persists it into the service's
     * shared preferences under the {@code STATUS} key
     *
     * @param status new PlaylistStatus object
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // This file and key are shared with readStatus, so callers in other components see the
        // value.
        SharedPreferences 	sp = this.getSharedPreferences("com.norterio.mckekeleutozen.Audio538706.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString("STATUS", status.name());
                // commit() writes synchronously, so isLoading and the other static checks see the
                // new status once this returns.
                e.commit();
            }
        }
    }

    /**
     * Creates {@link Intent} with action {@code com.norterio.mckekeleutozen.Audio538706.PlaylistManager.broadcast.ERROR}
     * with {@link PlaylistStatus} name as {@code com.norterio.mckekeleutozen.PlaylistManager.extra.STATUS}
     * extra and broadcast it via {@link LocalBroadcastManager}
     *
     * @param filename   filename of the loaded playlist. Could be {@code null}, if expanding playlist
     * @param playlistId playlist ID if known. Could be {@code null}, if loading playlist
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio538706_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field is sent as is, so every caller sets the error status before calling
        // this.
        intent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Determines whether playlist is being expanded or not.
     *
     * @param context context to get the status from.
     * @return true if the stored status is EXPANDING
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Return current accessible playlist object
     *
     * @return {@link #currentPlaylist}
     */
    static Playlist getCurrentPlaylist() {
        return Audio538706_PlaylistManager.currentPlaylist;
    }

    /**
     * Determines whether playlist is being loaded or not.
     *
     * @param context context to get the status from.
     * @return true if the stored status is LOADING or EXPANDING
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading too.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether playlist is being saved or not.
     *
     * @param context context to get the status from.
     * @return true if the stored status is SAVING or EXPANDING
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving, because an expand can be followed by a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads last saved playlist status from the service's shared preferences
     *
     * @param context context to get the status from.
     * @return last set playlist status, or UNKNOWN if none is stored
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.norterio.mckekeleutozen.Audio538706.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // constant name.
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Initializes an instance of {@link LocalBroadcastManager} to be used to send out broadcast intents.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Depending on current {@link PlaylistStatus} cancels pending or running loading or expanding operations
     */
    @Override
    public void onDestroy() {
        // A loader is not cancelled while the status is SAVING.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Depending on the passed intent's action, it will load, save or expand a playlist using a {@link PlaylistLoader}
     * or a {@link PlaylistExpander} instance.
     *
     * @param intent intent containing action and required extras.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) return;
        final String action = intent.getAction();

        if ((Audio538706_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME");
            // If the extra is missing, the default is 86,400,000 ms, which is 24 h (24 × 60 × 60 ×
            // 1000).
            final long maxAge = intent.getLongExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            Playlist result = null;

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            result = loadPlaylist(filename, maxAge);

            // Checked before the result, so a cancellation reports CANCELLED_LOADING even if a
            // playlist was built.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (result != null) {
                if (result != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(Audio538706_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = result;
                    loadedIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.PLAYLIST_ID", result.id);
                    broadcaster.sendBroadcast(loadedIntent);
                }
            } else {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(Audio538706_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Here status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                notLoadedIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME", filename);

                broadcaster.sendBroadcast(notLoadedIntent);
            }

        } else if ((Audio538706_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Copied to a local because setCurrentPlaylist can replace the static field while this
            // runs.
            final Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = sourcePlaylist.id;
            // A missing extra gives 0, which is not a valid resource ID, so getStringArray would
            // throw for it.
            final int FilesId = intent.getIntExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILES_RES_ID", 0);
            final int TitlesId = intent.getIntExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int DescriptionsId = intent.getIntExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int TrackTypesId = intent.getIntExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            Playlist expandedPlaylist = null;

            final String filename = intent.getStringExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME");
            boolean shouldSave = false;
            // A null filename passes this check. savePlaylist then rejects it with ERROR_SAVING.
            if (! "".equals(filename)) {
                shouldSave = intent.getBooleanExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }

            if (cancelled) {
                // return here: the cancellation is the only result reported
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            } else if (sourcePlaylist != null) {
                Resources resources = this.getResources();

                if (resources != null) {
                    expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(FilesId);
                        String[] titles = resources.getStringArray(TitlesId);
                        String[] descriptions = resources.getStringArray(DescriptionsId);
                        String[] tracktypes = resources.getStringArray(TrackTypesId);

                        expander.folder = sourcePlaylist.folder;
                        expander.source = sourcePlaylist.source;
                        expander.shuffleMode = sourcePlaylist.shuffleMode;
                        expander.repeatMode = sourcePlaylist.repeatMode;

                        expandedPlaylist = expander.expand(files, titles, descriptions, tracktypes).build();
                    }
                }

            }

            // Cancellation is checked first, so a cancelled expansion is never reported as
            // EXPANDED.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the source playlist. currentPlaylist is replaced by the
                // expanded one only below.
                AudioService.onPlaylistExpanded(sourcePlaylist);
                if (expandedPlaylist != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(Audio538706_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcaster.sendBroadcast(expandedIntent);
                }
                // The save runs after the EXPANDED broadcast, so a failed save leaves that
                // broadcast in place and ends with ERROR_SAVING.
                if (shouldSave) savePlaylist(expandedPlaylist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

        } else if ((Audio538706_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {

            // savePlaylist sets SAVING again, or ERROR_SAVING if the filename or currentPlaylist
            // is unusable.
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
        }
    }

    /**
     * Creates a {@link PlaylistLoader} instance and attempts to load and build a playlist with passed {@code filename}.
     *
     * @param filename       filename to load playlist from.
     * @param expectedMaxAge maximum age in milliseconds; 0 or less disables the check.
     * @return a {@link Playlist} object if loading succeeded and the difference between "now" and
     * {@link PlaylistLoader#timestampMillis} does not exceed {@code expectedMaxAge}. {@code null} otherwise.
     */
    private Playlist loadPlaylist(String filename, long expectedMaxAge) {
        loader = new PlaylistLoader();
        Playlist p = null;

        if (loader != null) {
            try {
                // The time is taken before loading, so the load's own duration does not count
                // toward the age.
                long nowTimestamp = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.hasFailed() && !loader.isCancelled()) {
                	long difference = Long.valueOf(nowTimestamp - loader.timestamp);
                    // A timestamp in the future also counts as stale. Example: max 1000, now 5000,
                    // timestamp 3500 gives a difference of 1500, which is over 1000, so STALE.
                    if (expectedMaxAge > 0L && (difference < 0 || difference > expectedMaxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only reached on the fresh path. Stale, failed or cancelled loads never
                        // notify AudioService.
                        AudioService.onPlaylistLoaded(p);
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
        return p;
    }

    /**
     * Checks for a passed intent's {@code com.norterio.mckekeleutozen.Audio538706.PlaylistManager.action.CANCEL}
     * action and if it's found - sets {@link LoaderState#CANCELLED} on the current {@code nonNull} {@link #loader}
     * instance, calls {@link PlaylistExpander#cancel()} on the current {@code nonNull} {@link #expander} instance
     * and stops the service.
     *
     * @param intent    intent to be checked
     * @param flags     startFlags from super
     * @param startId   startId from super
     * @return integer from super
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is handled here because onHandleIntent runs queued intents one at a time and
            // would see it only after the current work ends. The literal has to match
            // getActionPrefix() + "action.CANCEL".
            if ("com.norterio.mckekeleutozen.Audio538706.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                // This leads to onDestroy. The intent is still passed to super and queued, and
                // onHandleIntent ignores its action.
                stopSelf();
            }
        }
        // The CANCEL intent is queued as well, but no branch in onHandleIntent matches its action.
        return super.onStartCommand(intent, flags, startId);
    }
}
