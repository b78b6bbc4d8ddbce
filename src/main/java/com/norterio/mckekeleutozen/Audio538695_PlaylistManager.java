/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: loading a
 * playlist file, expanding the current playlist from string-array resources, and saving it. Each
 * outcome goes out as a local broadcast, and error broadcasts carry the status name. The static
 * currentPlaylist links the steps: a successful load sets it, expand reads and replaces it, and
 * save reads it, so expand and save need an earlier load or setCurrentPlaylist. Status lives in a
 * volatile field and is copied into private SharedPreferences so the static helpers can read it
 * without an instance. A cancel intent is caught in onStartCommand on the main thread, which flags
 * the loader and expander that the worker thread checks.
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
import com.norterio.mckekeleutozen.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/** 
 * An {@link IntentService} subclass that loads, expands and saves
 * the current playlist in the background and reports the outcome
 * through local broadcasts.
 */
public class Audio538695_PlaylistManager extends IntentService 
{
	/**
	 * Actions and broadcasts use this prefix, while the extra keys use a different literal prefix,
	 * so receivers must match the exact strings below.
	 */
	public static String getPackagePrefix() {
		// Prefix shared by the actions handled and the broadcasts sent by this service:
		return "com.norterio.mckekeleutozen.Audio538695.PlaylistManager.";
	}

    private static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";

    private static final String EXTRA_FILENAME = "com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.norterio.mckekeleutozen.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * LOADED carries filename and playlist id, NOT_LOADED carries status and filename, EXPANDED
     * carries the id, SAVED carries the filename, and ERROR carries the status plus filename or id
     * when one is known.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";

    public static final String EXTRA_STATUS = "com.norterio.mckekeleutozen.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.norterio.mckekeleutozen.PlaylistManager.extra.PLAYLIST_ID";

    private static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";

    private static final String EXTRA_FILES_RES_ID = "com.norterio.mckekeleutozen.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.norterio.mckekeleutozen.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norterio.mckekeleutozen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.norterio.mckekeleutozen.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norterio.mckekeleutozen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";

    private static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
    
    /**
     * These are volatile because onStartCommand and onDestroy write them on the main thread while
     * onHandleIntent reads them on the worker thread; loader is replaced by both loadPlaylist and
     * savePlaylist.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Once set by a cancel intent it stays true for this service instance, so any later expand
     * request in the same instance reports CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Static so the playlist outlives the service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist; 

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; the one-day default in
	 * onHandleIntent applies only when the extra is absent.
	 */
	static Intent createLoadIntent(android.content.Context context, String filename) {
		Intent intent = new Intent(Audio538695_PlaylistManager.ACTION_LOAD, null, context, Audio538695_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
	}
    
	public Audio538695_PlaylistManager() {
        super("Audio538695_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
        // Get the LocalBroadcastManager instance to use in order to broadcast directed intents:
        broadcaster = LocalBroadcastManager.getInstance(Audio538695_PlaylistManager.this);
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
		        final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	final long maxAgeMilliSecs = intent.getLongExtra(
		    			EXTRA_MAX_AGE_MILLISECS, 86400000L);     
		        // A null or empty filename fails at once; broadcastError leaves out a null
		        // filename extra.
		        if (filename == null || "".equals(filename)) {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
		    	} else {
		            final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
		            // A chance to detect attempt to cancel in loadPlaylist() before sending broadcast:
		            if (cancelled || (loader != null && loader.isCancelled()) 
		            		|| (this.expander != null && this.expander.isCancelled())) {
		            	// This overrides whatever status loadPlaylist set, so a cancel that
		            	// arrived during loading is reported as CANCELLED_LOADING even if the file
		            	// loaded.
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		broadcastError(filename, null);
		            } else {
			            // A null playlist means stale, not found, failed, or cancelled inside the
			            // loader; NOT_LOADED carries the status from loadPlaylist so receivers can
			            // tell STALE from NOT_FOUND. On success the status stays FRESH from
			            // loadPlaylist.
			            if (playlist != null) {
			        		if (playlist != null) {
				            	Intent localIntent = new Intent();
				                localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				                // Assigned before the broadcast so a receiver calling
				                // getCurrentPlaylist sees the new playlist.
				                currentPlaylist = playlist;
				                localIntent.putExtra(EXTRA_FILENAME, filename);
				                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				                broadcaster.sendBroadcast(localIntent);
			        		}
			            } else {
			            	Intent localIntent = new Intent();
			                localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                localIntent.putExtra(EXTRA_STATUS, status.name());
			                localIntent.putExtra(EXTRA_FILENAME, filename);
			                broadcaster.sendBroadcast(localIntent);
			            }
		            }
		    	}
			} else 
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
		        final Playlist playlist = currentPlaylist;
	        	if (playlist != null) {
	        		final String playlistId = playlist.id;
					// A missing id stays 0, which Resources.getStringArray rejects with
					// NotFoundException, so callers must supply all four ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0x0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0x0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0x0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0x0);
			    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
			    	boolean saveAfterExpanding = false;
			    	// Only an empty filename forces saving off; a null filename passes this test,
			    	// and if the flag is set savePlaylist then reports ERROR_SAVING.
			    	if (!"".equals(filename)) {
			    		saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			    	}
			        final Playlist expandedPlaylist = expand(playlist, playlistId, 
			            	filesResId, titlesResId, descriptionsResId, trackTypesResId);
			        // A chance to detect attempt to cancel in expand() before sending broadcast:
			        if (status == PlaylistStatus.CANCELLED_EXPANDING) {
			        	// expand() has already reported a cancel that came before it
			        } else if (this.expander != null && this.expander.isCancelled()) {
			        	// The expander was cancelled from onStartCommand while expand was running,
			        	// so the built result is discarded.
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, playlistId);
			        } else {
				        if (expandedPlaylist != null) {
				        	setStatus(PlaylistStatus.EXPANDED);
				        	// AudioService receives the playlist read before expanding, not
				        	// expandedPlaylist.
				        	AudioService.onPlaylistExpanded(playlist);
				    		if (expandedPlaylist != null) {
				            	Intent localIntent = new Intent();
				                localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				                currentPlaylist = expandedPlaylist;
				                localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				                broadcaster.sendBroadcast(localIntent);
				    		}
				        	// Saving comes after the EXPANDED broadcast, so receivers see EXPANDED
				        	// before SAVED or a save error.
				        	if (saveAfterExpanding) {
				        		// Save the newly-expanded playlist under the given filename:
				        		savePlaylist(expandedPlaylist, filename);
			        		}
				        } else {
				        	// expand returns null here when getResources gave null.
				        	setStatus(PlaylistStatus.ERROR_EXPANDING);
				    		broadcastError(null, playlistId);
			            }
			        }
		    	} else {
		        	// Nothing was loaded or set, so there is no playlist to expand and no id to
		        	// report.
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
		    	}
			} else 
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
		        final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        // savePlaylist reports a null current playlist or a null or empty filename as
		        // ERROR_SAVING.
		        this.savePlaylist(playlist, filename);				
			} else 
			if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand():
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs before the intent is queued, so a cancel reaches a job that is
		// already running; the cancel intent is still passed to super and queued, where
		// onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				// The loader is cancelled by setting its state directly; the expander through
				// cancel().
				loader.state = LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// The stop leads to onDestroy, which cancels any loader or expander that is still
			// pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is not marked cancelled, so a save in progress is not
		// cut off.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())
            ) {
    		// If long-running operation in the loader is still in progress...
    		loader.state = LoaderState.CANCELLED;
    	}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
    /**
     * Returns a playlist only for a fresh, uncancelled, successful load. Example: maxAge 86400000
     * and a timestamp 90000000 ms before now give age 90000000 > max, so STALE and null. A
     * timestamp in the future gives a negative age and is stale too.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    	Playlist playlist = null;
        this.loader = new PlaylistLoader();
        if (loader != null) {
            try {
        		PlaylistStatus newStatus = PlaylistStatus.FRESH;
        		// Captured before load, so load time counts toward the file's age.
        		final long currentTimeMilliSecs = System.currentTimeMillis();
                // FileNotFoundException is caught before IOException because it is a subclass.
                loader.load(this, filename);
				// If the loader was cancelled without failing, the status stays LOADING and null
				// is returned; onHandleIntent then sets CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Playlist load was neither cancelled nor failed whilst in progress:
	            	final long playlistLastModifiedMilliSecs = loader.timestamp;
		            final long fileAgeInMilliSecs = currentTimeMilliSecs - playlistLastModifiedMilliSecs;
		            if (maxAgeMilliSecs > 0L && (fileAgeInMilliSecs < 0L || fileAgeInMilliSecs > maxAgeMilliSecs)) {
		            	newStatus = PlaylistStatus.STALE;
		            	setStatus(newStatus);
		            } else {
		    			playlist = loader.createPlaylist(this);
		    			setStatus(newStatus);
						// AudioService is told before the LOADED broadcast is sent.
						AudioService.onPlaylistLoaded(playlist);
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
        return playlist;
    }
    
    /**
     * Returns null without a broadcast when playlist or resources are null, but reports the cancel
     * itself when already cancelled, which is why onHandleIntent checks for CANCELLED_EXPANDING
     * first.
     */
    private Playlist expand(Playlist playlist, String playlistId, 
    		int filesResId, int titlesResId, int descriptionResId, int trackTypesResId) {
    	Playlist result = null;
    	if (cancelled) {
    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    		broadcastError(null, playlistId);
    		return result;
    	}
        final Resources res;
    	if (playlist == null || (res = getResources()) == null) {
			return result;
		}
        // Stored in the field before any work so onStartCommand and onDestroy can cancel it
        // mid-expand.
        this.expander = new PlaylistExpander(playlist.id, playlist.name);
        if (expander != null) {
	        final String[] files = res.getStringArray(filesResId);
	        final String[] titles = res.getStringArray(titlesResId);
	        final String[] descriptions = res.getStringArray(descriptionResId);
	        final String[] trackTypes = res.getStringArray(trackTypesResId);
	        // Copying these settings keeps folder, source, shuffle and repeat modes on the
	        // expanded playlist.
	        expander.folder = playlist.folder;
	        expander.source = playlist.source;
	        expander.shuffleMode = playlist.shuffleMode;
	        expander.repeatMode = playlist.repeatMode;
	        result = expander.expand(files, titles, descriptions, trackTypes).build();
        }
        return result;
    }
    
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
			return;
    	}
		setStatus(PlaylistStatus.SAVING);
        // The new loader wraps the playlist and replaces this.loader, so a cancel during saving
        // flags this loader; onDestroy leaves it alone while status is SAVING.
        this.loader = new PlaylistLoader(playlist);
        if (loader == null) {
			return;
        }
        try {
        	loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(localIntent);
    	} catch (IOException e) {
    		e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
        }
	}

    /**
     * commit() writes synchronously, so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(
        		"com.norterio.mckekeleutozen.Audio538695.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString("STATUS", status.name());
        		editor.commit();
        	}
        }
    }

    /**
     * The status extra comes from the field, so callers must call setStatus first.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
	        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }
    
    /**
     * Reads the stored status, not the field, so it works without a running service instance.
     */
    static boolean isExpanding(ContextWrapper app) {
    	return readStatus(app) == PlaylistStatus.EXPANDING;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper app) {
    	final PlaylistStatus status = readStatus(app);
    	return (status == PlaylistStatus.LOADING 
    			|| status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * EXPANDING also counts as saving, since an expand can end with a save.
     */
    static boolean isSaving(ContextWrapper app) {
    	final PlaylistStatus status = readStatus(app);
    	return (status == PlaylistStatus.SAVING 
    			|| status == PlaylistStatus.EXPANDING);
    }

    private static PlaylistStatus readStatus(ContextWrapper app) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = app.getSharedPreferences(
        		"com.norterio.mckekeleutozen.Audio538695.PlaylistManager", Context.MODE_PRIVATE);
        // With no stored key the result is UNKNOWN; valueOf succeeds because setStatus only stores
        // enum names.
        if (prefs != null && prefs.contains("STATUS")) {
        	String persistedStatus = prefs.getString("STATUS", 
            		result.name());
        	result = PlaylistStatus.valueOf(persistedStatus);
        }
    	return result;
    }
    
	/**
	 * Lets other code supply the playlist that expand and save use without a load.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

}
