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

/**
 * Loads, expands and saves playlists in a background service and reports the results by local broadcasts.
 */
public class Audio538696_PlaylistManager extends IntentService
{
	//region Constants
	/** Action prefix. */
	public static final String ACTION_PREFIX = "com.norterio.mckekeleutozen.Audio538696.PlaylistManager.";
	/** Name of the preferences that hold the current status. */
	private static final String PREFS_NAME = "com.norterio.mckekeleutozen.Audio538696.PlaylistManager";
	/** Action to load a playlist. */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/** Action to save a playlist. */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/** Action to expand a playlist. */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/** Action to cancel a playlist operation. */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/** Action for broadcasts. */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/** Action for broadcasts. */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/** Action for broadcasts. */
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/** Action for broadcasts. */
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/** Action for broadcasts. */
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/** Extra filename for broadcasts. */
	public static final String EXTRA_PLAYLIST_FILENAME = "com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME";
	/** Extra playlist ID for broadcasts. */
	public static final String EXTRA_PLAYLIST_ID = "com.norterio.mckekeleutozen.PlaylistManager.extra.PLAYLIST_ID";
	/** Extra status for PLAYLIST_NOT_LOADED and error broadcasts. */
	public static final String EXTRA_PLAYLIST_STATUS = "com.norterio.mckekeleutozen.PlaylistManager.extra.STATUS";
	/** Extra key for max age of playlist. */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.norterio.mckekeleutozen.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Extra key for playlist files resource array ID. */
	private static final String EXTRA_FILES_RES_ID = "com.norterio.mckekeleutozen.PlaylistManager.extra.FILES_RES_ID";
	/** Extra key for playlist titles resource array ID. */
	private static final String EXTRA_TITLES_RES_ID = "com.norterio.mckekeleutozen.PlaylistManager.extra.TITLES_RES_ID";
	/** Extra key for playlist descriptions resource array ID. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norterio.mckekeleutozen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Extra key for playlist track types resource array ID. */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.norterio.mckekeleutozen.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Extra key for playlist save after expand key. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norterio.mckekeleutozen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	//endregion Constants

	//region Members
	/** Current playlist. */
	private static Playlist mCurrentPlaylist = null;
	/** Global playlist loader. */
	private volatile PlaylistLoader mLoader = null;
	/** Global playlist expander. */
	private volatile PlaylistExpander mExpander = null;
	/** Global broadcast manager. */
	private LocalBroadcastManager mBroadcastManager;
	/** Current status. */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
	/** Cancelled flag. */
	private volatile boolean mCancelled;
	//endregion Members

	/** Constructor. */
	public Audio538696_PlaylistManager()
	{
		// IntentService runs every start request on one worker thread, one at a time in arrival
		// order, so load, expand and save never overlap.
		super("Audio538696_PlaylistManager");
	}

	//region Static method
	/**
	 * Create an intent to load a stored playlist.
	 * @param context Context that starts the IntentService.
	 * @param filename Name of file where playlist is stored.
	 * @return Intent for starting the playlist loader service.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent theIntent = new Intent(ACTION_LOAD, null, context, Audio538696_PlaylistManager.class);
		theIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		// A max age of 0 turns the age check off in loadPlaylist, so loads started through this
		// intent never come back STALE.
		theIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return theIntent;
	}

	/**
	 * Get the prefix of the actions handled by this service.
	 * @return Action prefix.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	//endregion Static method

	//region IntentService methods
	/**
	 * Executes the action specified by the passed action intent in a separate thread, not on the UI thread.
	 * @param workIntent Action to perform.
	 */
	@Override
	protected void onHandleIntent(final Intent workIntent)
	{
		// A null intent carries no action and does nothing.
		if (workIntent == null)
            return;

		final String theAction = workIntent.getAction();

		// Load playlist
		if (ACTION_LOAD.equals(theAction))
		{
			// Set status
			setStatus(PlaylistStatus.LOADING);
			// Get data
			final String theFilename = workIntent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
			// Used only when the intent lacks the extra: 24 * 60 * 60 * 1000 = 86,400,000 ms, one
			// day.
			final long theMaxAge = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
			// A missing or empty filename fails at once; the error broadcast then carries no
			// filename if it was null.
			if (theFilename == null || "".equals(theFilename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(theFilename, null);
				return;
			}

			// Load playlist
			final Playlist thePlaylist = this.loadPlaylist(theFilename, theMaxAge);
			// Cancel requested?
			if (mCancelled || (mLoader != null && mLoader.isCancelled()) || (mExpander != null && mExpander.isCancelled()))
			{
				// Cancellation is checked after loading, so a cancel during the load discards any
				// playlist read and leaves mCurrentPlaylist unchanged.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(theFilename, null);
				return;
			}
			// Send broadcast
			if (thePlaylist != null)
			{
				if (thePlaylist != null)
				{
					final Intent theLoadedBroadcast = new Intent();
					theLoadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					theLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced only by a successful, uncancelled load, and
					// before sending, so receivers calling getCurrentPlaylist see the new one.
					mCurrentPlaylist = thePlaylist;
					theLoadedBroadcast.putExtra(EXTRA_PLAYLIST_FILENAME, theFilename);
					theLoadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, thePlaylist.id);
					mBroadcastManager.sendBroadcast(theLoadedBroadcast);
				}
			}
			else
			{
				final Intent theNotLoadedBroadcast = new Intent();
				theNotLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				theNotLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status loadPlaylist left behind: NOT_FOUND, STALE or ERROR_LOADING.
				theNotLoadedBroadcast.putExtra(EXTRA_PLAYLIST_STATUS, mStatus.name());
				theNotLoadedBroadcast.putExtra(EXTRA_PLAYLIST_FILENAME, theFilename);
				mBroadcastManager.sendBroadcast(theNotLoadedBroadcast);
			}
		}
		else if (ACTION_EXPAND.equals(theAction))
		{
			// Set status
			setStatus(PlaylistStatus.EXPANDING);
			// Expand playlist
			final Playlist theOldPlaylist = mCurrentPlaylist;
			// Expanding works on the current playlist, so one must have been loaded or set first.
			if (theOldPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The old ID is kept so cancel and error broadcasts name the playlist that was being
			// expanded.
			final String theOldPlaylistId = theOldPlaylist.id;
			Playlist theNewPlaylist = null;
			// Get data
			final int theFilesResID = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int theTitlesResID = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int theDescriptionsResID = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int theTrackTypesResID = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String theFilename = workIntent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
			// Only an empty filename is caught here; a missing one reaches savePlaylist, which
			// reports ERROR_SAVING.
			final boolean theDoSave = (!"".equals(theFilename)) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// Once a cancel has arrived, mCancelled stays set for the rest of this instance's
			// life.
			if (mCancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, theOldPlaylist.id);
				return;
			}
			else
			{
				// Get resources
				final Resources theResources = this.getResources();
				if (theResources != null)
				{
					// Expand playlist
					mExpander = new PlaylistExpander(theOldPlaylist.id, theOldPlaylist.name);
					if (mExpander != null)
					{
						// Get resources
						final String[] theFilesArray = theResources.getStringArray(theFilesResID);
						final String[] theTitlesArray = theResources.getStringArray(theTitlesResID);
						final String[] theDescriptionsArray = theResources.getStringArray(theDescriptionsResID);
						final String[] theTrackTypesArray = theResources.getStringArray(theTrackTypesResID);
						// Copy the playlist's settings
						mExpander.folder = theOldPlaylist.folder;
						mExpander.source = theOldPlaylist.source;
						mExpander.shuffleMode = theOldPlaylist.shuffleMode;
						mExpander.repeatMode = theOldPlaylist.repeatMode;
						// Expand
						theNewPlaylist = mExpander.expand(theFilesArray, theTitlesArray, theDescriptionsArray, theTrackTypesArray).build();
					}
				}
			}
			// Cancelled?
			if (mExpander != null && mExpander.isCancelled())
			{
				// A cancel during expansion keeps the old playlist as current.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, theOldPlaylistId);
				return;
			}

			// From this point on the old playlist is gone (will no longer be referenced by mCurrentPlaylist)
			if (theNewPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the old playlist before mCurrentPlaylist is replaced.
				AudioService.onPlaylistExpanded(theOldPlaylist);
				// Send broadcast
				if (theNewPlaylist != null)
				{
					final Intent theExpandedBroadcast = new Intent();
					theExpandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					theExpandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Assigned before sending so receivers calling getCurrentPlaylist get the
					// expanded playlist.
					mCurrentPlaylist = theNewPlaylist;
					theExpandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, theNewPlaylist.id);
					mBroadcastManager.sendBroadcast(theExpandedBroadcast);
				}
				// Saving comes after the broadcast, so listeners hear of the expansion without
				// waiting for the file write.
				if (theDoSave)
				{
                    //noinspection ConstantConditions
                    this.savePlaylist(theNewPlaylist, theFilename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, theOldPlaylistId);
			}
		}
		else if (ACTION_SAVE.equals(theAction))
		{
			// Set status
			setStatus(PlaylistStatus.SAVING);

			// Save playlist
			this.savePlaylist(mCurrentPlaylist, workIntent.getStringExtra(EXTRA_PLAYLIST_FILENAME));
		}
		else if (ACTION_CANCEL.equals(theAction))
		{
			// Cancelling is handled in onStartCommand
		}
	}
	//endregion IntentService methods

	//region Lifecycle methods
	/** Called on creation of the instance. */
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Get broadcast manager
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/** Called on each launch. */
	@Override
	public int onStartCommand(final Intent startIntent, final int startFlags, final int startID)
	{
		if (startIntent != null)
		{
			final String theAction = startIntent.getAction();
			// Cancel is handled here on the main thread, right away, instead of waiting in the
			// queue behind the running request.
			if (ACTION_CANCEL.equals(theAction))
			{
				// Cancel
				mCancelled = true;
				// The loader is cancelled by setting its state; the expander has its own cancel().
				if (mLoader != null)
					mLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				if (mExpander != null)
					mExpander.cancel();
				// stopSelf() with no start ID stops the service regardless of later start
				// requests.
				this.stopSelf();
			}
		}
		// The cancel intent is still queued by super, so it also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(startIntent, startFlags, startID);
	}

	/** Called on destruction of the instance. */
    @Override
	public void onDestroy()
	{
		// Cancel
		if (mStatus != PlaylistStatus.SAVING)
        {
            // A save in progress is left to finish when the service is destroyed; loads and
            // expansions are cancelled.
            if (mLoader != null && (mLoader.isPending() || mLoader.isRunning()))
                mLoader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
		if (mExpander != null && (mExpander.isRunning() || mExpander.isPending()))
			mExpander.cancel();
		// /Cancel
		super.onDestroy();
	}
	//endregion Lifecycle methods

	//region Auxiliary methods
	/**
	 * Save a playlist; send appropriate broadcasts.
	 * @param playlist Playlist to save.
	 * @param filename Name under which playlist should be saved.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
        {
            // Set status
            this.setStatus(PlaylistStatus.SAVING);

            // Save playlist
            mLoader = new PlaylistLoader(playlist);
            if (mLoader == null)
                return;

            try
            {
                // SAVED and its broadcast follow only if save returns without an IOException.
                mLoader.save(this, filename);

                this.setStatus(PlaylistStatus.SAVED);

                final Intent theSavedBroadcast = new Intent();
                theSavedBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                theSavedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                theSavedBroadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                mBroadcastManager.sendBroadcast(theSavedBroadcast);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
        else
        {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Load a playlist.
     * @param filename Name under which the playlist is saved.
     * @param maxAgeMillis Max age of the playlist in milliseconds.
     * @return Playlist object or null if an error occurred.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        // Load playlist
        mLoader = new PlaylistLoader();
        Playlist thePlaylist = null;
        // Leaving by break returns null; status stays LOADING after a cancel, becomes
        // ERROR_LOADING after a failure, or STALE when too old.
        header: if (mLoader != null)
        {
            try
            {
                // Taken before opening, so the time spent opening does not count toward the age.
                final long theNow = System.currentTimeMillis();
                mLoader.load(this, filename);
                if (mLoader.hasFailed())
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                if (mLoader.isCancelled() || mLoader.hasFailed())
                    break header;

                // Check age
                final long theAge = theNow - mLoader.timestamp;
                // A max age of 0 or less accepts any age; a negative age, a saved time after now,
                // is stale. Example: saved 2 h ago, age 7,200,000 ms is within 86,400,000.
                if (maxAgeMillis <= 0 || (theAge >= 0 && theAge <= maxAgeMillis))
                {
                    thePlaylist = mLoader.createPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService learns of the playlist before the loaded broadcast is sent.
                    AudioService.onPlaylistLoaded(thePlaylist);
                }
                else
                {
                    this.setStatus(PlaylistStatus.STALE);
                    break header;
                }
            }
            catch (final FileNotFoundException e)
            {
                // Must come before the IOException catch, as FileNotFoundException is a subclass;
                // a missing file gives NOT_FOUND without a stack trace.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return thePlaylist;
    }

	/**
	 * Send an error broadcast with the current status.
	 * @param filename Name of the playlist file, or null.
	 * @param playlistId ID of the playlist, or null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent theErrorBroadcast = new Intent();
		theErrorBroadcast.setAction(BROADCAST_ERROR);
		theErrorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell which step failed; filename and ID are added only
		// when not null.
		theErrorBroadcast.putExtra(EXTRA_PLAYLIST_STATUS, mStatus.name());
		if (filename != null)
			theErrorBroadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		if (playlistId != null)
			theErrorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		mBroadcastManager.sendBroadcast(theErrorBroadcast);
	}

	/** Set current status. */
	private void setStatus(final PlaylistStatus status)
	{
		// The status is also written to SharedPreferences so the static getters can read it
		// without a service instance; commit() writes synchronously on the worker thread.
		mStatus = status;
		final SharedPreferences theSettings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (theSettings != null)
		{
			final SharedPreferences.Editor theEditor = theSettings.edit();
			if (theEditor != null)
			{
				theEditor.putString("STATUS", status.name());
				theEditor.commit();
			}
		}
	}
	//endregion Auxiliary methods

	//region Static methods that retrieve status from preferences
	/**
	 * Get current status from preferences.
	 * @param wrapper Context wrapper.
	 * @return Playlist status.
	 */
	private static PlaylistStatus getStatus(final ContextWrapper wrapper)
	{
		PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences theSettings = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// The stored name must match a PlaylistStatus constant, or valueOf throws
		// IllegalArgumentException.
		if (theSettings != null && theSettings.contains("STATUS"))
			theStatus = PlaylistStatus.valueOf(theSettings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return theStatus;
	}

	/**
	 * Check if expanding.
	 * @param wrapper Context wrapper.
	 * @return true if this class is currently expanding a playlist.
	 */
	static boolean isExpanding(final ContextWrapper wrapper)
	{
		return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Get the current playlist.
	 * @return The playlist, or null if none is loaded or expanded.
	 */
	static Playlist getCurrentPlaylist()
	{
		// Static, so the playlist outlives each service instance.
		return mCurrentPlaylist;
	}

	/**
	 * Set the current playlist.
	 * @param playlist Playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist)
	{
		mCurrentPlaylist = playlist;
	}

	/**
	 * Get whether a playlist is currently being loaded or expanded.
	 * @param wrapper Context wrapper.
	 * @return true if loading or expanding.
	 */
	static boolean isLoading(final ContextWrapper wrapper)
	{
		final PlaylistStatus theStatus = getStatus(wrapper);
		// EXPANDING counts as loading as well as saving.
		return (theStatus == PlaylistStatus.LOADING || theStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Get whether a playlist is currently being saved or expanded.
	 * @param wrapper Context wrapper.
	 * @return true if saving or expanding.
	 */
	static boolean isSaving(final ContextWrapper wrapper)
	{
		final PlaylistStatus theStatus = getStatus(wrapper);
		return (theStatus == PlaylistStatus.SAVING || theStatus == PlaylistStatus.EXPANDING);
	}
	//endregion Static methods that retrieve status from preferences
}
