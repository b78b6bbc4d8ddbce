/*
 * Runs playlist requests one at a time on the IntentService worker thread: load reads a saved
 * playlist file, expand builds a fuller playlist from four string-array resources, and save writes
 * a playlist back to a file. Each stage records a PlaylistStatus both in a volatile field and in
 * shared preferences, so the static isLoading, isExpanding and isSaving checks work from other
 * components without a service instance. A successful load or expand replaces the static current
 * playlist, which later expand and save requests read. Cancel requests are caught in
 * onStartCommand on the main thread, so they can reach a load or expand already running. Every
 * outcome goes out through LocalBroadcastManager under action names that begin with the prefix
 * getActionPrefix returns.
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
 * Works off the UI thread to load, expand and persist playlists.
 * <p/>
 * Designed to be used in conjunction with a BroadcastReceiver to get messages from this Service. 
 */
public class Audio538714_PlaylistManager extends IntentService {
	private static final String ACTION_BASE = "com.norterio.mckekeleutozen.Audio538714.PlaylistManager.";
	private static final String EXTRA_BASE = "com.norterio.mckekeleutozen.PlaylistManager.extra.";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	/**
	 * Static so getCurrentPlaylist and setCurrentPlaylist work without an instance; it changes on
	 * a successful load or expand, and expand and save read it.
	 */
	private static Playlist _currentPlaylist;
	public static String getActionPrefix() { return ACTION_BASE; }
	private LocalBroadcastManager _broadcastManager;
	/**
	 * Mirrors the status last written by setStatus; broadcastError and the not-loaded broadcast
	 * read this field rather than the preferences.
	 */
	private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;
	/*package*/ static void setCurrentPlaylist(Playlist playlist) { _currentPlaylist = playlist; }
	/**
	 * Shared by loadPlaylist and savePlaylist; volatile because onStartCommand and onDestroy run
	 * on the main thread and may mark it cancelled while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader _loadTask;
	private volatile Playlist.PlaylistExpander _expandTask;
	/**
	 * Set by a cancel request and never reset, so every later load or expand handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean _cancelled;

	public Audio538714_PlaylistManager() {
		super("Audio538714_PlaylistManager");
	}

	/**
	 * Sends the current status name so receivers can tell which stage failed or was cancelled;
	 * filename and playlist id go in only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent messageIntent = new Intent();
		messageIntent.setAction(BROADCAST_ERROR);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra(EXTRA_STATUS, _status.name());
		if (null != filename) {
			messageIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		_broadcastManager.sendBroadcast(messageIntent);
	}
	/**
	 * Gets whether playlist manager service is currently expanding a playlist.
	 * 
	 * @param context the {@link android.content.Context} to get settings that hold current playlist status
	 * @return <b>true</b> if the service is expanding a playlist, otherwise <b>false</b>
	 */
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == getStatus(context);
	}
	/**
	 * Gets whether playlist manager service is currently loading a playlist.
	 * 
	 * @param context the {@link android.content.Context} to get settings that hold current playlist status 
	 * @return <b>true</b> if the service is loading a playlist, otherwise <b>false</b>
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as loading here, so this stays true through the whole expand step.
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}
	/**
	 * Reads the preferences, not the instance field, and returns UNKNOWN when no status has been
	 * stored; valueOf throws IllegalArgumentException for a stored string that is not a
	 * PlaylistStatus name.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences("com.norterio.mckekeleutozen.Audio538714.PlaylistManager", 0);
		if (null != pref && pref.contains("STATUS")) {
			String status = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(status);
		}
		return result;
	}
	/**
	 * Gets whether playlist manager service is currently saving a playlist.
	 * 
	 * @param context the {@link android.content.Context} to get settings that hold current playlist status 
	 * @return <b>true</b> if the service is saving a playlist, otherwise <b>false</b>
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as saving too, because an expand may end by saving.
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}
	/** 
	 * Gets the service's current playlist. This is the playlist that was most recently loaded or expanded.
	 * 
	 * @return the current playlist, or <b>null</b> if none loaded 
	 */
	static Playlist getCurrentPlaylist() {
		return _currentPlaylist;
	}
	@SuppressWarnings("deprecation")
	@Override public void onCreate() {
		super.onCreate();
		// Needed before any intent is handled, since every outcome is reported through it.
		_broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override public void onDestroy() {
		// A pending or running loader is marked cancelled unless the status is SAVING, so a save
		// under way is left to finish.
		if (PlaylistStatus.SAVING != _status && null != _loadTask && (_loadTask.isPending() || _loadTask.isRunning())) {
			_loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null != _expandTask && (_expandTask.isPending() || _expandTask.isRunning())) {
			_expandTask.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			// default max allowed age is 1 day
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty or missing filename fails at once with ERROR_LOADING.
			if (null == filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
			// Checked after the load returns because a cancel can arrive on the main thread during
			// it; any cancel flag wins even over a loaded playlist, and the current playlist is
			// then left unchanged.
			if (_cancelled || (null != _loadTask && _loadTask.isCancelled()) || (null != _expandTask && _expandTask.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (null != loadedPlaylist) {
				if (null != loadedPlaylist) {
					// broadcast message to activity
					Intent messageIntent = new Intent();
					messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast, so receivers that call getCurrentPlaylist get
					// the new playlist.
					_currentPlaylist = loadedPlaylist;
					messageIntent.putExtra(EXTRA_FILENAME, filename);
					messageIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					_broadcastManager.sendBroadcast(messageIntent);
				}
				return;
			}
			// playlist was not loaded, so let client know what exactly happened
			Intent messageIntent = new Intent();
			messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
			messageIntent.putExtra(EXTRA_STATUS, _status.name());
			messageIntent.putExtra(EXTRA_FILENAME, filename);
			_broadcastManager.sendBroadcast(messageIntent);
			return;
		}
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expand starts from the current playlist, whose id, name, folder, source and modes
			// carry over; with none there is nothing to expand.
			Playlist playlist = _currentPlaylist;
			if (null == playlist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			Playlist expandedPlaylist = null;
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// A null filename still passes this test, and savePlaylist then ends with
			// ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			if (_cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (null != playlist) {
				Resources resources = getResources();
				if (null != resources) {
					// Folder, source, shuffle and repeat modes are copied onto the expander so the
					// built playlist keeps them.
					_expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (null != _expandTask) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						_expandTask.folder = playlist.folder;
						_expandTask.source = playlist.source;
						_expandTask.shuffleMode = playlist.shuffleMode;
						_expandTask.repeatMode = playlist.repeatMode;
						expandedPlaylist =
								_expandTask
										.expand(files, titles, descriptions, trackTypes)
										.build();
					}
				}
			}
			// A cancel received while expanding wins over a finished result.
			if (null != _expandTask && _expandTask.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (null != expandedPlaylist) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService hears of the expansion before receivers do and before
				// _currentPlaylist is replaced.
				AudioService.onPlaylistExpanded(playlist);
				if (null != expandedPlaylist) {
					// broadcast message to activity
					Intent messageIntent = new Intent();
					messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
					_currentPlaylist = expandedPlaylist;
					messageIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					_broadcastManager.sendBroadcast(messageIntent);
				}
				// Saving runs in the same worker call, so status moves from EXPANDED to SAVING and
				// then SAVED or ERROR_SAVING, and a second broadcast follows the expanded one.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
				return;
			}
			// playlist was not expanded
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
			return;
		}
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
			savePlaylist(_currentPlaylist, filename);
			return;
		}
		if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
			return;
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as the intent arrives, before it is queued, so the cancel
		// reaches a load or expand that is already running instead of waiting behind it; the
		// intent still goes on to onHandleIntent, which ignores it.
		if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
			_cancelled = true;
			if (null != _loadTask) {
				_loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != _expandTask) {
				_expandTask.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * Null or empty input fails before any loader is made.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null == playlist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces _loadTask, so a later cancel targets the loader doing this save.
		_loadTask = new Playlist.PlaylistLoader(playlist);
		if (null == _loadTask) {
			return;
		}
		try {
			_loadTask.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// broadcast message to activity
			Intent messageIntent = new Intent();
			messageIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
			messageIntent.putExtra(EXTRA_FILENAME, filename);
			_broadcastManager.sendBroadcast(messageIntent);
			return;
		}
		catch (IOException io) {
			io.printStackTrace();
		}
		// playlist was not saved
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * Returns null on cancel, failure, stale or missing file, and sets the matching status in each
	 * case except cancel, where onHandleIntent sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
		Playlist result = null;
		_loadTask = new Playlist.PlaylistLoader();
		if (null == _loadTask) {
			return result;
		}
		try {
			// Taken before the load, so age is measured from when the request started.
			long startTime = System.currentTimeMillis();
			_loadTask.load(this, playlistFileName);
			if (_loadTask.isCancelled() || _loadTask.hasFailed()) {
				if (_loadTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return result;
			}
			long fileAge = startTime - _loadTask.timestamp;
			// With maxAgeMillis 86,400,000 and a file stamped 90,000,000 ms before startTime,
			// fileAge exceeds the limit and the playlist is STALE; a timestamp after startTime
			// gives a negative age and is stale too; a limit of 0 or less skips the check.
			if (maxAgeMillis > 0L && (fileAge < 0L || fileAge > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return result;
			}
			// AudioService is told of the load before onHandleIntent broadcasts it.
			result = _loadTask.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(result);
			return result;
		}
		// file was not found
		catch (FileNotFoundException notFound) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}
	/**
	 * commit writes synchronously, so once this returns getStatus elsewhere sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		_status = status;
		SharedPreferences pref = getSharedPreferences("com.norterio.mckekeleutozen.Audio538714.PlaylistManager", 0);
		if (null != pref) {
			SharedPreferences.Editor editor = pref.edit();
			if (null != editor) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	static Intent buildLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio538714_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		// Zero disables the staleness check, so a saved file of any age loads; the one-day default
		// applies only when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
