/*
 * Runs an audio player screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, seek and mode commands to a bound AudioService. The player controls
 * follow that service's state. Data comes in through two service connections and three local
 * broadcast receivers registered in onStart: service state, playlist manager results and ringtone
 * results. Most UI updates are gated on isPlayingPlaylist, so the controls react only when the
 * service holds the same playlist as the activity. A CacheSyncTask, started once the cache service
 * connects, matches each track's cache state against files on disk. The track info, ringtone and
 * permission flows keep their in-flight state in fields (pendingItem, permissionRequestCode,
 * pendingTrackIndex) that later callbacks read and clear.
 */
package com.norterio.mckekeleutozen;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio player screen that lists the playlist tracks and controls playback through the audio service.
 */
public class Audio538704 extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * Shared by all instances; isParentReachable asks it whether this activity's theme matches
	 * "material".
	 */
	private static AndromoActivity.ToolbarThemePolicy sParentChecker = new AndromoActivity.ToolbarThemePolicy();
	private static boolean sDefaultEnabled = true;

	/**
	 * Managed dialog ids for showDialog and removeDialog; onCreateDialog builds each dialog and
	 * onPrepareDialog fills it in, both switching on these values.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int GET_INFO_DIALOG_ID = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to retry a
	 * ringtone, notification or alarm assignment that was waiting for that access.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Synchronizes the states of the cached items with the files on disk and the playback state in a background thread.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute(), as cacheConnection does. The background pass reads
		 * the playlist, both services and isCachedFile through this reference, so a task started
		 * without it fails on first use.
		 */
		Audio538704 activity;

		/**
		 * Walks every playlist track in order and stops early once cancelled. It returns a Boolean
		 * that is true when any cache status or cached flag was changed. Re-queueing a prefetch
		 * download alone does not set it. With no playlist or no bound cache service, it returns
		 * false without touching anything.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			// Starts false; any branch that writes a status or cached flag sets it, and
			// onPostExecute redraws the list only when it ends up true.
			Boolean isUpdateNeeded = false;

			if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
				// Both settings are read once per pass, so a change made while the task runs takes
				// effect on the next pass.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean prefetchEnabled = CacheSettings.isPrefetchEnabled();

				// With the player bound, the loop also reconciles playback-related states; without
				// it, only the on-disk checks in the else branch run.
				if (activity.audioService != null) {
					boolean isSamePlaylist = currentPlaylist.isSameAs(activity.audioService.getPlaylist());
					// When the service holds another playlist, the comparison is made against
					// AudioItem.empty(). Every later use of isPlaybackItem is ANDed with
					// isSamePlaylist, so that comparison never decides anything on its own.
					AudioItem playbackItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = currentPlaylist.size();

					// isCancelled is checked before each track, so cancelling from onStop ends the
					// walk after the current track.
					for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled(); ++trackIndex) {
						AudioItem playlistItem = currentPlaylist.getItem(trackIndex);

						if (playlistItem == null) {
							continue;
						}

						String audioUri = playlistItem.uri;
						boolean isPlaybackItem = playlistItem.sameTrack(playbackItem);

						// Tracks the cache service does not know only get their live playback
						// status recorded and then skip the cache checks: PLAYING or STREAMING
						// while playing, PAUSED while paused.
						if (!activity.audioCacheService.isAvailable(audioUri)) {
							if (isSamePlaylist && isPlaybackItem) {
								if (activity.audioService.isPlaying()) {
									// STREAMING or PLAYING is chosen from the service's
									// isStreaming flag, so a streamed track and a locally played
									// one show different row states.
									activity.audioCacheService.setStatus(
										audioUri,
										activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									isUpdateNeeded = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
									isUpdateNeeded = true;
								}
							}

							continue;
						}

						CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);

						// A track marked cached is unmarked when caching is turned off or its file
						// no longer exists. For example, cacheEnabled false with the file still on
						// disk still clears the flag.
						if (cacheItem.cached) {
							if (
								!cacheEnabled ||
								!activity.isCachedFile(cacheItem.fileName)) {
								activity.audioCacheService.setCached(audioUri, false);
								isUpdateNeeded = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
								activity.audioCacheService.setCached(audioUri, true);
							} else {
								activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
							}

							isUpdateNeeded = true;
						}

						// Taken from the CacheItem fetched above, so it holds the status as it was
						// before any setStatus call made for this track in this iteration.
						CacheItem.CacheState cacheState = cacheItem.state;

						// With prefetch on, a QUEUED track is handed to queueDownload again, but
						// only if it is cacheable and not a live stream. This does not mark the
						// list for redraw.
						if (prefetchEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
							if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
								activity.audioCacheService.queueDownload(playlistItem.uri);
							}
						} else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) &&
								(!isSamePlaylist || !isPlaybackItem)) {
							// A track still showing PLAYING or STREAMING that is not the service's
							// current track of this playlist is set to STOPPED. This clears play
							// marks left on tracks the player has since moved away from.
							activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
							isUpdateNeeded = true;
						}

						// The current playback track is written last, so its row reflects the
						// player even if the steps above changed it in this iteration.
						if (isSamePlaylist && isPlaybackItem) {
							if (activity.audioService.isPlaying()) {
								activity.audioCacheService.setStatus(
									audioUri,
									activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								isUpdateNeeded = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
								isUpdateNeeded = true;
							}
						}
					} // for
				} else {
					// Without the audio service only the cached flags are checked against the files on disk

					int trackCount = currentPlaylist.size();

					// Same cancellable walk as above, but with no player there is no playback
					// status to reconcile, so stale PLAYING marks are left for a later pass with
					// the service bound.
					for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled(); ++trackIndex) {
						AudioItem playlistItem = currentPlaylist.getItem(trackIndex);

						if (playlistItem == null) {
							continue;
						}

						String audioUri = playlistItem.uri;

						// Tracks unknown to the cache service have nothing to check on disk and
						// are skipped.
						if (!activity.audioCacheService.isAvailable(audioUri)) {
							continue;
						}

						CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);

						if (cacheItem.cached) {
							if (
								!cacheEnabled ||
								!activity.isCachedFile(cacheItem.fileName)) {
								activity.audioCacheService.setCached(audioUri, false);
								isUpdateNeeded = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							// Same rule as the bound branch: a DOWNLOADED track becomes cached
							// only when caching is on and the file exists, otherwise it returns to
							// NONE.
							if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
								activity.audioCacheService.setCached(audioUri, true);
							} else {
								activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
							}

							isUpdateNeeded = true;
						}
					} // for
				}
			}

			// Boxed into the Object result that onPostExecute casts back to Boolean.
			return isUpdateNeeded;
		} // doInBackground

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread after the background pass.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean isUpdateNeeded = (Boolean) result;

			// A cancelled task, for example one stopped by onStop, or a pass that changed nothing
			// leaves the list alone.
			if (isCancelled() || !isUpdateNeeded) {
				return;
			}

			// The whole list is redrawn rather than single rows, because the pass does not record
			// which tracks changed.
			if (activity.recyclerView != null) {
				RecyclerView.Adapter recyclerViewAdapter = activity.recyclerView.getAdapter();

				if (recyclerViewAdapter != null) {
					recyclerViewAdapter.notifyDataSetChanged();
				}
			}
		} // onPostExecute
	} // class CacheSyncTask

	// Hands a newly loaded playlist to the audio service, keeping the current track if the service plays the same playlist
	private void applyPlaylistChange(Playlist loadedPlaylist) {
		// Hands nothing over while the player service is unbound or when no playlist was loaded.
		if ((audioService == null) || (loadedPlaylist == null)) {
			return;
		}

		// A service without a playlist receives the loaded one directly, skipping the index
		// recovery and state copy below.
		Playlist servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null) {
			Playlist.validate();

			// When the service's list isEqualTo the activity's playlist, no index recovery is
			// needed. When the receivers call this, playlist and loadedPlaylist are already the
			// same object.
			if (!servicePlaylist.isEqualTo((Object) playlist)) {
				// A service playing a playlist that isSameAs does not match keeps it: the method
				// returns before setPlaylist.
				if (!servicePlaylist.isSameAs(loadedPlaylist)) {
					return;
				}

				int trackIndex = servicePlaylist.getCurrentIndex();

				// The service's current index is trusted only if its item matches the service's
				// current item. Otherwise the current item is looked up in the loaded list, first
				// as an item, then by uri. Example: the service plays a track at index 4 of its
				// old list, but the loaded list holds it at 2, so indexOf gives 2.
				if ((trackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null) {
						// indexOf returning -1 falls through to the uri lookup, which also returns
						// -1 when the track is gone.
						trackIndex = loadedPlaylist.indexOf(currentItem);

						if (trackIndex == -1) {
							trackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
						}
					} else {
						trackIndex = -1;
					}
				}

				// An index of -1 or one outside the loaded list leaves that list's own current
				// index untouched.
				if (loadedPlaylist.isValidIndex(trackIndex)) {
					loadedPlaylist.setCurrentIndex(trackIndex);
				}
			}

			// The service's playback state is copied onto the new list before it replaces the
			// service's list.
			loadedPlaylist.playbackState = audioService.getState();
		}

		// The service now owns the loaded playlist object, and startIndex is reset to 0 as in the
		// other hand-overs in this activity.
		audioService.setPlaylist(loadedPlaylist);
		audioService.startIndex = 0;
	}

	/**
	 * True only for a non-empty file name that the cache service maps to a file that exists; false
	 * while the cache service is unbound. CacheSyncTask calls it from its background thread.
	 */
	private boolean isCachedFile(String filePath) {
		return (audioCacheService != null) && (filePath != null) && (filePath.length() > 0) &&
			new File(audioCacheService.getFilePath(filePath)).exists();
	}

	// Activity support
	private Toast toast = null;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem; // saved so that the progress indicator can be shown or hidden programmatically

	// Progress indicators
	private boolean progressPending; // when true the progress indicator should be shown once the menu action is inflated
	private boolean needRefreshAction; // when false, there is no refresh action or progress indicator

	/**
	 * Whether the track resources describe a playlist the manager must expand. It chooses between
	 * loading through the manager and building from resources in onCreate. It gates saving in
	 * onStop and is kept across recreation.
	 */
	private boolean playlistExpandable;
	private String statusText; // keeps the track title text across configuration changes

	// Player UI
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Track info
	private View trackInfoView;
	/**
	 * True while the track info dialog is up. It is saved and restored with the instance, so
	 * onPrepareDialog fills the dialog again after recreation; its OK and cancel handlers clear
	 * it.
	 */
	boolean showingTrackInfo;
	/**
	 * Track info strings filled by fillTrackInfo and read by onPrepareDialog; a null or empty
	 * value hides that section of the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Vertical scroll of the track info dialog. It is captured in onSaveInstanceState and applied
	 * again once the description text has been laid out.
	 */
	int trackInfoScrollY;
	private boolean retainingInstance; // true while the activity is being recreated by a configuration change

	/**
	 * Cleared in onCreate and read by onServiceConnected and refreshPlaylistAdapter, which start
	 * track 0 when it is set.
	 */
	private boolean autoPlayPending;
	AudioItem pendingItem; // the item whose track info is being retrieved
	/**
	 * The running metadata task. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and cleared by showTrackInfo and resetPendingTrackState.
	 */
	TrackInfoTask infoTask;
	/**
	 * Uri of the last live stream whose metadata fetch reported error code -1 or -3. isNewHtml
	 * compares against it, so that uri is not fetched again until another failure replaces it.
	 * Volatile because the metadata task's error callback writes it, and it is saved with the
	 * instance.
	 */
	volatile String lastBadHtml;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; reset to -1
	 * once it has been acted on.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Set together with pendingTrackIndex while a ringtone, notification or alarm assignment waits
	 * for a permission. The code is 1, 2 or 3, matching the context menu groups; -1 in either
	 * field means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * The activity's playlist. onServiceConnected replaces it with the service's object when the
	 * two match, and PlaylistManagerReceiver replaces it with each loaded or expanded result.
	 */
	private Playlist playlist;
	private AudioCacheApi cacheObserver;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Audio playback is done by a service; the activity binds to it and listens for its broadcasts.

	private AudioService audioService;
	/**
	 * serviceBinding is set before bindService so onStart does not bind twice. Both flags are
	 * cleared in onStop only when bound or binding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	// Caching support
	private AudioCacheService audioCacheService;
	/**
	 * Holds bindService's result, so onStop unbinds only after a bind that succeeded.
	 */
	private boolean cacheServiceBound;

	/**
	 * Created when the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	// Broadcast support
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Created during construction of the activity, so its runnables run on that thread's looper.
	 * It is used to move dialog changes out of metadata callbacks and out of onPrepareDialog.
	 */
	private final Handler handler = new Handler();

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors the service's broadcasts onto the player controls. Every action is ignored unless
	 * the service holds this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The UI is only updated if the service is playing this playlist

			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.norterio.mckekeleutozen.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.norterio.mckekeleutozen.extra.STATE");

				intent.getIntExtra("com.norterio.mckekeleutozen.extra.PLAYER_TYPE", 0);

				// The STATE extra must be a PlaybackState constant name: valueOf throws
				// NullPointerException when the extra is absent and IllegalArgumentException for
				// an unknown name.
				switch (AudioService.PlaybackState.valueOf(state)) {
				// While preparing, the title comes from the service, the pause button shows and
				// the position is reset to zero.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Preparing counts as playing for the buttons, so pause is offered before
					// audio starts.
					updatePlayPauseButtons(true);
					stopBlinking();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");
					break;

				case Stopped:
					// onStop clears seekBar, so it is looked up again before use.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();

					// After a stop the title is blanked, unless it already reads the no-track
					// text.
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}

					break;

				case Playing:
					// refreshPlaybackUi reads duration and position from the service and schedules
					// progressUpdater.
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				// Pausing starts the blinking current-time display; Preparing, Stopped and Playing
				// each stop it.
				case Paused:
					updatePlayPauseButtons(false);

					if (blinkTimer != null) {
						blinkTimer.start();
					}

					break;

				default:
					break;
				} // switch

				// Every state change redraws the list, since rows can show playback status;
				// recyclerView is assumed to have been set by onCreate.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.norterio.mckekeleutozen.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in the same units as the seek bar maximum, which
					// refreshPlaybackUi takes from getDuration; a missing extra gives 0.
					int pos = intent.getIntExtra("com.norterio.mckekeleutozen.extra.SEEK_POSITION", 0);

					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.norterio.mckekeleutozen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.norterio.mckekeleutozen.extra.NOW_PLAYING_TEXT");

				// A missing or empty text shows the no-track string instead.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// A stopped player clears the title unless it already shows "no track"
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
							((statusText != null) && !statusText.equals(getString(R.string.no_track)))) {
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			} else if ("com.norterio.mckekeleutozen.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.norterio.mckekeleutozen.broadcast.ERROR".equals(action)) {
				// An error replaces the title with the service's message; with no message the
				// title stays as it was.
				String errorMessage = intent.getStringExtra("com.norterio.mckekeleutozen.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		} // onReceive
	} // class AudioServiceReceiver

	private SetRingtoneReceiver setRingtoneReceiver;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;

	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.norterio.mckekeleutozen.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.norterio.mckekeleutozen.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	} // class SetRingtoneReceiver

	// The current time blinks while the player is paused
	private boolean blinkOn = false;

	/**
	 * Each tick flips the current-time view between visible and invisible. stopBlinking stops the
	 * timer and forces the view visible, so it is not left hidden after a pause ends.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	// Colors
	int fallbackColor = -1;

	/**
	 * Toolbar background color from onToolbarSwatchReady, also painted behind the music controls.
	 */
	private int toolbarColor;
	/**
	 * Replaced by applyToolbarColors, which onCreate calls. activeColor tints the buttons and time
	 * texts; inactiveColor tints the shuffle and repeat indicators when those modes are off.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	// Playlist management

	private void expandPlaylist() {
		// Asks Audio538704_PlaylistManager to expand the playlist. A builder seeded with the
		// folder, the saved modes and the class-name id is stored through setCurrentPlaylist, and
		// the intent names the track resource arrays and the JSON file to save into. The result
		// arrives as a PLAYLIST_EXPANDED or ERROR broadcast in PlaylistManagerReceiver, which
		// hides the progress shown here.
		Intent intent = new Intent(
			"com.norterio.mckekeleutozen.Audio538704.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio538704_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Audio538704/playlist_980010_245788_538704";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		// Using the class name as id gives every playlist this activity builds, here or in
		// onCreate, the same id.
		builder.id = getClass().getName();

		// The skeleton playlist is stored statically before the service is started with the intent
		// below.
		Audio538704_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio538704_track_files);
		intent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio538704_track_titles);
		intent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio538704_track_descriptions);
		intent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio538704_track_types);
		intent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME", "Audio538704_playlist.json");
		intent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// The action view on the refresh item shows until the expansion result or an expansion
		// error arrives.
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Shared preference file holding the persisted REPEAT_MODE and PLAYLIST_MODE. It is separate
	 * from getPreferences, which stores scroll and playback state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.norterio.mckekeleutozen.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * valueOf never returns null, so the fallback chain below runs only when prefs is null. A
	 * stored name that is not a RepeatMode constant throws IllegalArgumentException. With nothing
	 * stored, the result is OFF.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same scheme as getSavedRepeatMode, keyed PLAYLIST_MODE with SEQUENTIAL as the default; the
	 * fallback chain again runs only without prefs.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
				prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row and the playlist's state and current index in the
	 * activity's private preferences; refreshPlaylistAdapter scrolls back to listIndex. It returns
	 * early while layoutManager is not set up.
	 */
	private void savePlaybackState() {
		if (layoutManager == null) {
			return;
		}

		// NO_POSITION comes back when no row is fully visible, for example in an empty list, and
		// is stored as row 0.
		int scrollPos = layoutManager.findFirstCompletelyVisibleItemPosition();

		if (scrollPos == RecyclerView.NO_POSITION) {
			scrollPos = 0;
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putInt("listIndex", scrollPos);

				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					// currentTrack is -1 when the playlist has no current track.
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				// commit writes synchronously, so the values are stored before the caller
				// continues.
				editor.commit();
			}
		}
	}

	/**
	 * Hands the current playlist to the manager through the static setCurrentPlaylist and asks it
	 * to write Audio538704_playlist.json.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
			"com.norterio.mckekeleutozen.Audio538704.PlaylistManager.action.SAVE",
			null,
			this,
			Audio538704_PlaylistManager.class);

		intent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME", "Audio538704_playlist.json");
		Audio538704_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Play the track at the specified playlist index.
	 */
	private void playTrackAt(int index) {
		// The index is set on the playlist before the adapter lookup, so it sticks even when the
		// method then returns early for lack of an item or service.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The item comes from the adapter rather than the playlist, so recyclerView must already
		// exist and hold an adapter for playback to start.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

		if ((item == null) || (audioService == null)) {
			return;
		}

		// The service gets this playlist before the play intent, so TRACK_INDEX refers to it;
		// auto-start is turned off for this hand-over.
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoStart(false);

		// The action and target class come from the service, so the intent reaches whichever
		// service class is bound.
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

		intent.putExtra("com.norterio.mckekeleutozen.extra.TRACK_INDEX", index);
		startService(intent);
		// Dropping the cached title view makes the next setTrackTitle look it up again.
		trackTitleView = null;

		// If the player is not bound yet, the bind's onServiceConnected refreshes the UI; once
		// bound, refreshPlaybackUi is called directly.
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// Builds the long-press menu. Each item's group id encodes the action (1 ringtone, 2
		// notification, 3 alarm, 4 share, 6 track info), and its item id carries the track
		// position, which onContextItemSelected reads back. An invalid position adds nothing.
		if ((playlist == null) || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);

		if (item != null) {
			menu.setHeaderTitle(item.title);

			// Track info is offered only when the row has an item; otherwise a generic header is
			// used.
			menu.add(6 /* track info */, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Ringtone is offered only on a device with a phone radio, matching the check in
		// setRingtone.
		if (ringtoneEnabled && hasCellularPhone()) {
			menu.add(1 /* ringtone */, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			menu.add(2 /* notification */, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			menu.add(3 /* alarm */, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(4 /* share */, position, 0, R.string.audio_context_menu_share);
		}
	}

	// Analytics

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio538704_activity_title);
	}

	// AndromoActivity overrides

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return sParentChecker.matchesTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns from the system write-settings screen. With access granted, the saved assignment
		// is retried through setTrackAsSound, which may still ask for storage permission; without
		// it, the pending request is dropped.
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
					setTrackAsSound(permissionRequestCode, pendingTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Play, pause and stop need the bound service and do nothing without it.
		if (v == null) {
			return;
		}

		int id = v.getId();

		if (id == R.id.play) {
			if (audioService == null) {
				return;
			}

			// Play always gives the service this playlist and starts at the playlist's current
			// index, or at 0 without a playlist.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			intent.putExtra("com.norterio.mckekeleutozen.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
			intent.putExtra("com.norterio.mckekeleutozen.extra.PLAYER_TYPE", 0);
			startService(intent);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		} else if (id == R.id.pause) {
			if (audioService == null) {
				return;
			}

			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

			startService(intent);
		} else if (id == R.id.stop) {
			if (audioService == null) {
				return;
			}

			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

			startService(intent);
		} else if (id == R.id.prev) {
			// Previous and next go to the service only when it holds this playlist. Otherwise they
			// just move the local playlist's current index and redraw the list, without starting
			// playback.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

				startService(intent);
			} else {
				if (playlist != null) {
					// MANUAL marks the step as user-driven for Playlist.advance.
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles from the saved mode, not the playlist field, so it stays
			// in step with what onPrepareOptionsMenu checks.
			Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getSavedRepeatMode();

			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each step with its own
			// toast.
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			default:
				break;
			} // switch
		} // if
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position set in onCreateContextMenu; -1 is passed on to super.
		int trackIndex = item.getItemId();

		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		// Groups 1 to 3 need write-settings access. With it, setTrackAsSound runs now; without it,
		// the user is sent to the system page and onActivityResult resumes the request.
		switch (item.getGroupId()) {
		case 1 /* ringtone */:

			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					setTrackAsSound(1, trackIndex);
				} else {
					requestWriteSettingsPermission(1, trackIndex);
				}
			}

			break;

		case 2 /* notification */:

			if (notificationEnabled) {
				if (canWriteSettings()) {
					setTrackAsSound(2, trackIndex);
				} else {
					requestWriteSettingsPermission(2, trackIndex);
				}
			}

			break;

		case 3 /* alarm */:

			if (alarmEnabled) {
				if (canWriteSettings()) {
					setTrackAsSound(3, trackIndex);
				} else {
					requestWriteSettingsPermission(3, trackIndex);
				}
			}

			break;

		case 4 /* share */:

			// Shares the track as plain text from buildListeningText; a missing playlist or item
			// shows a toast and starts no activity.
			if (shareEnabled) {
				Intent intent = null;

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null) {
						String listeningTo = buildListeningText(audioItem);

						// Falls back to the app's name in the listening_to text if no text was
						// built.
						if (listeningTo.length() == 0) {
							listeningTo = getString(R.string.listening_to, AppInfo.getName(this, fallbackColor));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}
			}

			break;

		case 6 /* track info */:

			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);

				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					// pendingItem is set before showDialog, because onPrepareDialog reads it to
					// start the metadata task.
					showDialog(GET_INFO_DIALOG_ID);
				}
			}

			break;

		case 11 /* download and play */:

			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);

				// Download-and-play applies only to cacheable tracks that are not live streams;
				// other tracks are ignored without a message.
				if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					// PendingIntents are matched by request code and intent, so each one here
					// takes a fresh code from RequestCodes.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					// The play intent targets AudioService directly. It carries the track index,
					// playlist id, manager prefix and title, plus a PendingIntent that reloads the
					// saved playlist JSON, and it is wrapped in autoplayIntent for the cache
					// service.
					Intent playIntent = new Intent("com.norterio.mckekeleutozen.audio.action.PLAY", null, this, AudioService.class);

					playIntent.putExtra("com.norterio.mckekeleutozen.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.norterio.mckekeleutozen.extra.PLAYER_TYPE", 0);

					if (currentPlaylist != null) {
						playIntent.putExtra("com.norterio.mckekeleutozen.extra.PLAYLIST_ID", currentPlaylist.id);
					}

					playIntent.putExtra(
						"com.norterio.mckekeleutozen.extra.PLAYLIST_MANAGER_PREFIX",
						Audio538704_PlaylistManager.getActionPrefix());

					// An empty or null title adds no TITLE extra.
					if ((title != null) && !title.isEmpty()) {
						playIntent.putExtra("com.norterio.mckekeleutozen.extra.TITLE", title);
					}

					Intent loadIntent = Audio538704_PlaylistManager.createLoadIntent(this, "Audio538704_playlist.json");

					playIntent.putExtra(
						"com.norterio.mckekeleutozen.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

					PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

					if (autoplayIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

						return true;
					}

					// A bound cache service takes the request directly; otherwise a DOWNLOAD
					// intent starts the service with the same uri and autoplay intent.
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
					} else {
						Intent downloadIntent = new Intent(
							"com.norterio.mckekeleutozen.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);

						downloadIntent.putExtra("com.norterio.mckekeleutozen.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.norterio.mckekeleutozen.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.norterio.mckekeleutozen.extra.AUTOPLAY_INTENT", autoplayIntent);
						startService(downloadIntent);
					}

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}

			break;

		case 12 /* download */:

			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);

				if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					// A plain download is queued on the bound service, or sent as a DOWNLOAD
					// intent with AUTOPLAY false.
					if (audioCacheService != null) {
						audioCacheService.queueDownload(audioItem.uri);
					} else {
						Intent downloadIntent = new Intent(
							"com.norterio.mckekeleutozen.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);

						downloadIntent.putExtra("com.norterio.mckekeleutozen.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.norterio.mckekeleutozen.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
			}

			break;

		case 13 /* cancel download */:

			// Cancelling needs the bound cache service; without it nothing happens.
			if ((playlist != null) && (audioCacheService != null)) {
				AudioItem audioItem = playlist.getItem(trackIndex);

				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}

			break;

		// Groups 14 and 15 both play the chosen track.
		case 14:
		case 15:

			playTrackAt(trackIndex);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;

		case 16 /* pause */:

			// Pause and stop act only when the chosen row is the current track of the playlist the
			// service holds; on any other row they do nothing.
			if ((audioService != null) && (playlist != null) &&
					playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}

			break;

		case 17 /* stop */:

			if ((audioService != null) && (playlist != null) &&
					playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}

			break;

		case 18 /* rewind */:

			if ((audioService != null) && (playlist != null)) {
				boolean changed = false;

				// Rewinding the current track seeks the player to 0 and clears its stored
				// progress. Any other track only has its stored progress reset, which needs the
				// cache service.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);

					if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
					}

					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
					changed = true;
				}

				if (changed) {
					// The list is redrawn only when something was reset, so a rewind without the
					// cache service on a non-current track changes nothing.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}

			break;

		case 19 /* delete cached file */:

			// The cached file is deleted through the bound service, or through a DELETE intent
			// when unbound.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);

				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteFile(audioItem.uri);
					} else {
						Intent deleteIntent = new Intent(
							"com.norterio.mckekeleutozen.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class);

						deleteIntent.putExtra("com.norterio.mckekeleutozen.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
					}
				}
			}

			break;

		default:

			return super.onContextItemSelected(item);
		} // switch

		// Every handled group reports true, even when its action did nothing.
		return true;
	}

	/**
	 * Sets up the controls and the list and restores saved state. It then either asks the playlist
	 * manager to load the saved playlist or builds it from resources at once. Services and
	 * receivers are attached later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio538704_activity_title);

		// Show the player controls (make sure they're inflated and accessible)
		ViewStub musicControlsLayout = (ViewStub) findViewById(R.id.music_controls);

		if (musicControlsLayout != null) {
			musicControlsLayout.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps its own root id rather than taking
			// one from the stub.
			musicControlsLayout.setInflatedId(-1);

			// If inflation produces no view, the stub is hidden instead.
			if (musicControlsLayout.inflate() == null) {
				musicControlsLayout.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields, because updatePlayPauseButtons toggles
		// their visibility often; the other buttons only need listeners.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);

		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The recycler view shows the playlist
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (fallbackColor == -1) {
			// The value from AppInfo.getNameResId is later passed to AppInfo.getName to build the
			// share text's fallback app name.
			fallbackColor = AppInfo.getNameResId(this);
		}

		// True when track info was being shown or retrieved before a configuration change
		boolean trackInfoPending = false;

		// Restores what onSaveInstanceState wrote. A restored pendingItem means a track info fetch
		// was running, and counts as pending track info.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// The key is spelled LastBad7Html here and in onSaveInstanceState, and both sides must
			// keep matching.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingItem != null) {
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				// setTrackTitle writes statusText back and finds the title view, now that the
				// controls are inflated.
				setTrackTitle(statusText);
			}

			// progressPending lets onCreateOptionsMenu show the refresh progress again once the
			// menu exists.
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();

		if (startIntent != null) {
			// AutoPlayTrack picks a track to play once the service connects or the playlist loads;
			// -1 means none.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// If the manager is not already loading or expanding for this activity, a fresh request is
		// made. Otherwise, for example during a rotation while it works, the activity waits for
		// its broadcast and only restores the progress indicator.
		if (!Audio538704_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio538704_track_types,
				R.array.Audio538704_track_files);

			if (playlistExpandable) {
				// An expandable playlist always gets the refresh action.
				needRefreshAction = true;

				// One day in milliseconds, sent as MAX_AGE_MILLISECS with the load request; 0 is
				// sent instead when track info was showing or being fetched before recreation.
				long maxAgeMs = 86400000L;

				if (showingTrackInfo || trackInfoPending) {
					maxAgeMs = 0;
				}

				// The broadcast receiver decides whether the loaded playlist needs to be expanded

				Intent intent = new Intent(
					"com.norterio.mckekeleutozen.Audio538704.PlaylistManager.action.LOAD",
					null,
					this,
					Audio538704_PlaylistManager.class);

				// Same JSON file name as savePlaylist and expandPlaylist use, so load, save and
				// expand all work on one file.
				intent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME", "Audio538704_playlist.json");
				intent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
				startService(intent);
			} else {
				// The playlist is built directly from the resources
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

				builder.folder = "Audio538704/playlist_980010_245788_538704";

				Playlist.PlaylistExpander resourceBuilder = builder.addTracks(
					this,
					R.array.Audio538704_track_files,
					R.array.Audio538704_track_titles,
					R.array.Audio538704_track_descriptions,
					R.array.Audio538704_track_types);

				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getSavedShuffleMode();
				resourceBuilder.repeatMode = getSavedRepeatMode();

				resourceBuilder.id = getClass().getName();
				// Built synchronously, so the adapter is filled here rather than from a manager
				// broadcast.
				playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {
			// Only a fresh start recomputes expandability; after recreation the restored flags
			// stay in force.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio538704_track_types,
					R.array.Audio538704_track_files);

				needRefreshAction = playlistExpandable;
			}

			// An expansion already in progress shows its progress again on the recreated screen.
			if (Audio538704_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Let the hardware volume keys control the music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.load();

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Install a default color filter for the player controls before the toolbar colors are known
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case TRACK_INFO_DIALOG_ID:

			// Kept in trackInfoView, so onPrepareDialog and onSaveInstanceState can reach the
			// dialog's text fields and scroll view.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			return new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(
					android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// Clearing showingTrackInfo stops onSaveInstanceState and
							// onPrepareDialog from treating the dialog as open.
							showingTrackInfo = false;
						}
					})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();

		case GET_INFO_DIALOG_ID:

			ProgressDialog progressDialog = new ProgressDialog(this);

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);

			// Cancelling the progress dialog stops the running task and removes the dialog, so the
			// next showDialog creates a fresh one. With no task set, cancelling does none of this.
			progressDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(GET_INFO_DIALOG_ID);
						}
					}
				});

			return progressDialog;

		default:
			return super.onCreateDialog(id);
		} // switch
	}

	// Options menu implementation

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		// After inflation, share and refresh are kept or removed according to the flags.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);

			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Keep a reference to the refresh item so that a progress indicator can be shown on it
		if (needRefreshAction) {
			// Saved so showRefreshProgress and hideRefreshProgress can expand or collapse its
			// action view; a progress request made before the menu existed is applied now.
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			// Without an expandable playlist there is nothing to refresh, so the item and its
			// progress view are removed.
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);
		AdManager.load();
	}

	@Override
	protected void onDestroy() {
		// Cancels any metadata task and drops the item and service references before teardown.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.RepeatMode newRepeatMode;
		Playlist.ShuffleMode newShuffleMode;
		@SuppressWarnings ("UnusedAssignment")
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.refresh:

			// Refresh stores the scroll and playback state, then starts a new expansion pass.
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}

			handled = true;
			break;

		case R.id.share:

			String audioTitle = "";

			// A prepared player gives the listening_to text around its now-playing text, with the
			// item's uri appended after a space for remote items. Otherwise the playlist's current
			// item is described by buildListeningText. Example: now-playing text "Song" on a
			// remote item gives listening_to("Song") followed by a space and the uri.
			if ((audioService != null) && audioService.isPrepared()) {
				String currentTitle = audioService.getNowPlayingText();

				// The no-track placeholder is not shared as a title.
				if ((currentTitle != null) && (currentTitle.length() > 0) && !currentTitle.equals(getString(R.string.no_track))) {
					audioTitle = getString(R.string.listening_to, currentTitle);
				}

				AudioItem audioItem = audioService.getCurrentItem();

				if ((audioItem != null) && audioItem.isRemote()) {
					if (audioTitle.length() > 0) {
						audioTitle += " ";
					}

					audioTitle += audioItem.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				audioTitle = buildListeningText(playlist.getCurrentItem());
			}

			// If nothing was found, the text falls back to the app's name.
			if (audioTitle.length() == 0) {
				audioTitle = getString(R.string.listening_to, AppInfo.getName(this, fallbackColor));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);

			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, audioTitle);
			startActivity(intent);

			handled = true;
			break;

		case R.id.shuffle_mode_off:

			// Shuffle entries return handled false, so super.onOptionsItemSelected also sees them
			// and its result is returned.
			newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(newShuffleMode, null);
			handled = false;
			break;

		case R.id.shuffle_mode_on:

			newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(newShuffleMode, null);
			handled = false;
			break;

		case R.id.repeat_mode_off:

			// Repeat entries count as handled only when a playlist exists, although setRepeatMode
			// itself works without one.
			if (playlist != null) {
				newRepeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(newRepeatMode, null);
				handled = true;
			} else {
				handled = false;
			}

			break;

		case R.id.repeat_mode_single:

			if (playlist != null) {
				newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(newRepeatMode, null);
				handled = true;
			} else {
				handled = false;
			}

			break;

		case R.id.repeat_mode_all:

			if (playlist != null) {
				newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(newRepeatMode, null);
				handled = true;
			} else {
				handled = false;
			}

			break;

		case R.id.goto_current_track:

			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

			break;

		default:
			handled = false;
			break;
		} // switch

		// Unhandled items go to super, whose answer is returned.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}

			return false;
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saving in onPause keeps the scroll row and playback state even if the process is killed
		// after the activity is paused.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		default:
			break;

		case TRACK_INFO_DIALOG_ID:

			// The dialog is filled only while showingTrackInfo is set and the view exists. Each
			// optional section's heading, divider and text are shown together when its string is
			// non-empty, and set to GONE otherwise, so empty sections take no space.
			if (!showingTrackInfo || (trackInfoView == null)) {
				return;
			}

			TextView dialogView = (TextView) trackInfoView.findViewById(R.id.title_text);

			if (dialogView != null) {
				// A missing title shows the track_has_no_title text rather than hiding the row.
				if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
					dialogView.setText(trackInfoTitle);
				} else {
					dialogView.setText(R.string.track_has_no_title);
				}
			}

			View heading;
			View line;

			heading = trackInfoView.findViewById(R.id.artist_heading);
			line = trackInfoView.findViewById(R.id.artist_line);
			dialogView = (TextView) trackInfoView.findViewById(R.id.artist_text);

			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}

				if (dialogView != null) {
					dialogView.setText(trackInfoArtist);
					dialogView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (line != null) {
					line.setVisibility(View.GONE);
				}

				if (dialogView != null) {
					dialogView.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			dialogView = (TextView) trackInfoView.findViewById(R.id.album_text);

			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}

				if (dialogView != null) {
					dialogView.setText(trackInfoAlbum);
					dialogView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (line != null) {
					line.setVisibility(View.GONE);
				}

				if (dialogView != null) {
					dialogView.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			dialogView = (TextView) trackInfoView.findViewById(R.id.year_text);

			if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}

				if (dialogView != null) {
					dialogView.setText(trackInfoYear);
					dialogView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (line != null) {
					line.setVisibility(View.GONE);
				}

				if (dialogView != null) {
					dialogView.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			dialogView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}

				if (dialogView != null) {
					dialogView.setText(trackInfoShoutcast);
					dialogView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (line != null) {
					line.setVisibility(View.GONE);
				}

				if (dialogView != null) {
					dialogView.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			dialogView = (TextView) trackInfoView.findViewById(R.id.description_text);

			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}

				if (dialogView != null) {
					dialogView.setText(trackInfoDescription);
					dialogView.setVisibility(View.VISIBLE);

					// The scroll view is looked up only when there is a description, so the saved
					// scroll is applied only in that case.
					ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

					if (scrollView != null) {
						final ScrollView scroll = scrollView; // required for anonymous inner class

						// Posted so the saved scroll is applied after the description text has
						// been laid out.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scroll.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (line != null) {
					line.setVisibility(View.GONE);
				}

				if (dialogView != null) {
					dialogView.setVisibility(View.GONE);
				}
			}

			break;

		case GET_INFO_DIALOG_ID:

			// Start retrieving the track info for the pending item; the dialog is removed when there is none

			final AudioItem item = pendingItem;

			// With no pending item there is nothing to fetch, for example when the fetch finished
			// before recreation. The dialog is then removed on the next handler turn, after this
			// prepare call has returned.
			if (item == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(GET_INFO_DIALOG_ID);
						}
					});
				}

				return;
			}

			// Live streams fetch metadata from their uri, unless that uri is the one that last
			// failed. In that case the info dialog opens at once with empty metadata.
			if (item.type.isLiveStream()) {
				if (isNewHtml(item.uri)) {
					pendingItem = item;

					MetadataLoadTask task = new MetadataLoadTask(
						new MetadataLoadTask.AudioListener() {
							@Override
							public void onMetadataLoaded(TrackMetadata metadata) {
								showTrackInfo(item, metadata);
							}
							// Error codes -1 and -3 record the uri, so isNewHtml blocks the next
							// fetch for it; other codes leave it open for another try.
							@Override public void onError(String url, int code) { if (code == -1 || code == -3) lastBadHtml = url; }
						});

					// Stored in infoTask so the progress dialog's cancel handler and onDestroy can
					// cancel it.
					infoTask = task;
					task.execute(new String[] { item.uri });
				} else {
					showTrackInfo(item, TrackMetadata.empty());
				}
			} else {
				// Other tracks read their tags through Audio538704_TrackInfoCallback: assets
				// through an AssetFileDescriptor, everything else by uri.
				pendingItem = item;

				InfoCallback metadataOwner = new Audio538704_TrackInfoCallback(this, item);

				if (item.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(metadataOwner);

					infoTask = task;

					try {
						// Assets of a playlist with a folder are stored under that folder
						String assetPath = item.uri;
						String playlistFolder = (playlist != null) ? playlist.folder : null;

						// Example: folder "Audio538704/playlist_980010_245788_538704" and uri
						// "intro.mp3" give "Audio538704/playlist_980010_245788_538704/intro.mp3";
						// an empty or null folder leaves the uri unchanged.
						if ((playlistFolder != null) && !"".equals(playlistFolder)) {
							assetPath = playlistFolder + "/" + assetPath;
						}

						AssetFileDescriptor fd = getAssets().openFd(assetPath);

						task.execute(new AssetFileDescriptor[] { fd });
					} catch (final IOException ex) {
						// A failed asset open clears the pending state and still shows the info
						// dialog, with empty metadata, through the handler.
						ex.printStackTrace();

						infoTask = null;
						pendingItem = null;

						if (handler != null) {
							handler.post(
								new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(item, TrackMetadata.empty());
									}
								});
						}
					}
				} else {
					FileMetadataTask task = new FileMetadataTask(metadataOwner);

					infoTask = task;
					task.execute(new String[] { item.uri });
				}
			}

			break;
		} // switch
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu opens, the submenu entries matching the saved modes are ticked; an
		// unexpected repeat mode ticks off.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleItem != null) {
			SubMenu shuffleSubmenu = shuffleItem.getSubMenu();

			if (shuffleSubmenu != null) {
				MenuItem shuffleSubItem = shuffleSubmenu.findItem(
					(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (shuffleSubItem != null) {
					shuffleSubItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null) {
			SubMenu repeatSubmenu = repeatItem.getSubMenu();

			if (repeatSubmenu != null) {
				MenuItem repeatSubitem = null;
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();

				switch (repeatMode) {
				case OFF:

					repeatSubitem = repeatSubmenu.findItem(R.id.repeat_mode_off);
					break;

				case ONE_TRACK:

					repeatSubitem = repeatSubmenu.findItem(R.id.repeat_mode_single);
					break;

				case ALL_TRACKS:

					repeatSubitem = repeatSubmenu.findItem(R.id.repeat_mode_all);
					break;

				default:
					repeatSubitem = repeatSubmenu.findItem(R.id.repeat_mode_off);
					break;
				} // switch

				if (repeatSubitem != null) {
					repeatSubitem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1 to 3 are the itemResId values that setTrackAsSound passed to
		// requestPermissions. A grant runs setRingtone with the saved track; a denial does nothing
		// more.
		switch (requestCode) {
		case 1:

			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}

			break;

		case 2:

			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}

			break;

		case 3:

			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}

			break;

		default:

			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		} // switch

		// Every outcome, including codes handled by super, clears the pending request.
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	} // onRequestPermissionsResult

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// A fetch in progress is saved as the item itself; onCreate reads it back and treats it as
		// pending track info.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The dialog's scroll is captured only while it is showing; otherwise the key is not
		// written and onCreate reads 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// playerType is refreshed from PodcastPreferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Bind to the player service if it is not already bound
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true; // avoids binding twice while the connection is pending

			// BIND_AUTO_CREATE creates the service if needed; playerConnection's
			// onServiceConnected then finishes the setup.
			Intent startIntent = new Intent("com.norterio.mckekeleutozen.audio.action.START", null, this, AudioService.class);

			startIntent.putExtra("com.norterio.mckekeleutozen.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// On success, cacheConnection loads the cache and starts CacheSyncTask.
			cacheServiceBound = bindService(new Intent("com.norterio.mckekeleutozen.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// The broadcast receivers are registered here and unregistered in onStop()

		if (audioServiceReceiver == null) {
			// Each receiver is created and registered only while its field is null, and onStop
			// unregisters and nulls it, so repeated starts never register twice.
			IntentFilter audioServiceIntentFilter = new IntentFilter("com.norterio.mckekeleutozen.broadcast.STATE_CHANGED");

			audioServiceIntentFilter.addAction("com.norterio.mckekeleutozen.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.norterio.mckekeleutozen.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.norterio.mckekeleutozen.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.norterio.mckekeleutozen.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.norterio.mckekeleutozen.SetRingtoneService.RINGTONE_SET");

			setRingtoneFilter.addAction("com.norterio.mckekeleutozen.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter(
				"com.norterio.mckekeleutozen.Audio538704.PlaylistManager.broadcast.PLAYLIST_LOADED");

			playlistManagerFilter.addAction("com.norterio.mckekeleutozen.Audio538704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.norterio.mckekeleutozen.Audio538704.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.norterio.mckekeleutozen.Audio538704.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.norterio.mckekeleutozen.Audio538704.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		// With no service yet, this shows the idle no-track state until onServiceConnected
		// refreshes the controls again.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved on stop only when it came from the manager and the manager is not
		// already saving or expanding it.
		if (playlistExpandable && !Audio538704_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The sync task is cancelled before the cache service it uses is unbound.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds when bound or while a bind is pending, then clears both flags so the next
		// onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);

			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so later lookups find the current ones; progressUpdater stops
		// re-posting itself once seekBar is null.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarBackColor, int toolbarForeColor) {
		// -1 means no background color was supplied. The foreground is still applied, and -1 there
		// makes applyToolbarColors read the theme.
		if (toolbarBackColor != -1) {
			toolbarColor = toolbarBackColor;

			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);

			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(toolbarForeColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Fills the track info fields from the item and the stream metadata
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		// Stream statistics are added only for real metadata; TrackMetadata.empty() is compared by
		// identity. Example: title "Morning" and song "Tune" give "Morning", a blank line, then
		// "Tune".
		if ((metadata != null) && (metadata != TrackMetadata.empty())) {
			String nl = System.getProperty("line.separator");

			trackInfoTitle = item.title;

			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle += nl + nl + metadata.getSongTitle();
			}

			// The statistics text lists online state, current and unique listeners, peak, maximum
			// and bitrate, each on its own line except the last.
			trackInfoShoutcast = "";
			trackInfoShoutcast += getString(
				metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
			trackInfoShoutcast += getString(
				R.string.metadata_current_listeners,
				Integer.valueOf(metadata.currentListeners),
				Integer.valueOf(metadata.uniqueListeners)) + nl;
			trackInfoShoutcast += getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + nl;
			trackInfoShoutcast += getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + nl;
			trackInfoShoutcast += getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// Artist, album and year are always cleared, so their dialog sections stay hidden; the
		// description is the item's own.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Ends a fetch. The task and pending item are cleared at once, then the handler swaps the
	 * progress dialog for the track info dialog with its scroll reset. It is called from the
	 * metadata callback and from the error paths in onPrepareDialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(GET_INFO_DIALOG_ID);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					isNewHtml(item.uri);
				}
			});
		}
	}
	// Track-info methods called by Audio538704_TrackInfoCallback and Audio538704_TrackInfoFallback.
	void resetPendingTrackState() { infoTask = null; pendingItem = null; }
	void refreshTrackInfoViews() { }
	void prepareTrackInfoDialog() { trackInfoScrollY = 0; }

	// Builds the "listening to" text for sharing a track
	private String buildListeningText(AudioItem item) {
		// Returns the listening_to text built around a description of the item. The description is
		// the title with any artist, album and year in parentheses, then a space and the uri for
		// remote items. With no title it is the uri alone, and with neither it is an empty
		// argument.
		String text = "";

		if (item != null) {
			String title = item.title;

			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				// Example: title "Song", artist "Band", album "Live" gives "Song (Band, Live)";
				// with only an album it gives "Song (Live)"; with only a year it gives the title
				// followed by the year in parentheses.
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";

					if (hasArtist) {
						details += artist;

						if (hasAlbum) {
							details += ", " + album;
						}

						if (hasYear) {
							details += ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details += year;
						}
					} else {
						details += album;

						if (hasYear) {
							details += ", " + year;
						}
					}

					title = details + ")";
				}

				// For a remote item the uri follows after a space, e.g. "Song (Band)", a space,
				// then its uri.
				text = item.isRemote() ? ((title.length() > 0) ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;

				// A title-less item with an empty uri leaves text empty, so only the bare
				// listening_to wording remains.
				if ((uri != null) && (uri.length() > 0)) {
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	// Utility functions

	private void applyToolbarColors(int toolbarForeColor) {
		// A foreground of -1 means none was supplied. The active color then comes from the toolbar
		// theme's primary text color when the theme attribute resolves, and otherwise keeps its
		// previous value.
		if (toolbarForeColor == -1) {
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.loadTheme(this, toolbarTheme));
			}
		} else {
			activeColor = toolbarForeColor;
		}

		// The inactive color equals the active one unless a toolbar theme is set, in which case it
		// is derived from that theme and the active color.
		inactiveColor = activeColor;

		int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.loadTheme(this, toolbarTheme), activeColor);
		}

		// Buttons and time texts get the active color. The shuffle and repeat indicators start
		// inactive and are recolored by their update methods.
		ImageView playImageView = (ImageView) ((View) findViewById(R.id.play));

		if (playImageView != null) {
			playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImageView = (ImageView) ((View) findViewById(R.id.pause));

		if (pauseImageView != null) {
			pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView) ((View) findViewById(R.id.track_title));

		if (trackTitleView != null) {
			trackTitleView.setTextColor(activeColor);
		}

		TextView currentTimeView = (TextView) ((View) findViewById(R.id.time_current));

		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeColor);
		}

		ImageView prevImageView = (ImageView) ((View) findViewById(R.id.prev));

		if (prevImageView != null) {
			prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextImageView = (ImageView) ((View) findViewById(R.id.next));

		if (nextImageView != null) {
			nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView) ((View) findViewById(R.id.indicator_shuffle));

		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView) ((View) findViewById(R.id.indicator_repeat));

		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView) ((View) findViewById(R.id.time_total));

		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeColor);
		}
	}

	// Shuffle and repeat mode indicators. These functions do nothing if
	// the UI does not have an indicator field.

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator == null) {
			return;
		}

		// SHUFFLE only recolors and keeps the icon already set; the other modes reset the icon and
		// use the inactive color.
		switch (shuffleMode) {
		case SEQUENTIAL:

			shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;

		case SHUFFLE:

			shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			break;

		default:

			shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	/**
	 * Sets the mode on the activity's and the service's playlists, shuffling each when shuffle is
	 * turned on. It then updates the indicator, persists PLAYLIST_MODE and shows the message if it
	 * is non-empty. Options menu calls pass null to stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String message) {
		// The mode is changed in both the activity and the service playlists

		if (playlist != null) {
			playlist.shuffleMode = newShuffleMode;

			if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;

		if (serviceList != null) {
			serviceList.shuffleMode = newShuffleMode;

			// The service's list is shuffled only when hasSameOrder reports it differs from the
			// activity's, or when the activity has no playlist.
			if ((newShuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? !serviceList.hasSameOrder(playlist) : true)) {
				serviceList.shuffle();
			}
		}

		updateShuffleIndicator(newShuffleMode);

		// Persisting under PLAYLIST_MODE makes getSavedShuffleMode, and so the indicator and menu,
		// follow this choice.
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newShuffleMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatModeIndicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatModeIndicator == null) {
			return;
		}

		// ONE_TRACK switches to the repeat-one icon; ALL_TRACKS keeps the plain repeat icon and
		// only turns it active.
		switch (repeatMode) {
		case OFF:

			repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatModeIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;

		case ONE_TRACK:

			repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			repeatModeIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			break;

		case ALL_TRACKS:

			repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatModeIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
			repeatModeIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			break;

		default:

			repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatModeIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	} // updateRepeatIndicator

	/**
	 * Applies the mode to the service and to the playlist, each if present, then updates the
	 * indicator and persists REPEAT_MODE for getSavedRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	// Custom permission request functions

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by its which argument;
		// cancelListener handles dismissal without a button.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(
			android.R.string.cancel,
			listener).setOnCancelListener(cancelListener).create().show();
	}

	// Miscellaneous functions

	private void setTrackTitle(String trackTitle) {
		// statusText mirrors the requested title even when the view cannot be found, so the
		// no-track checks and the saved state use it.
		statusText = trackTitle;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Before Android M, writing system settings needs no runtime grant, so this returns true.
	 */
	private boolean canWriteSettings() {
		boolean writeSettings = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			writeSettings = Settings.System.canWrite(this);
		}

		return writeSettings;
	}

	/**
	 * Assumes a phone when the telephony service is unavailable; otherwise it is false only for
	 * PHONE_TYPE_NONE.
	 */
	private boolean hasCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		boolean hasCellularPhone = true;

		if (telephonyManager != null) {
			hasCellularPhone = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}

		return hasCellularPhone;
	}

	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName;

		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			ringtoneTypeName = getString(R.string.alarm_sound);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneTypeName = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_RINGTONE:
			ringtoneTypeName = getString(R.string.ringtone);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		} // switch

		return ringtoneTypeName;
	}

	/**
	 * Collapsing the refresh item's action view hides the progress, and progressPending is cleared
	 * so onCreateOptionsMenu does not show it again.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressPending = false;
	}

	/**
	 * True only when the service is set, this activity has a playlist and isSameAs reports that
	 * the service holds the same one. Most UI updates check this first.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	// Player service connection

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder's serviceReference yields the service object.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			refreshPlaybackUi();

			// Resume blinking if the service is paused on this playlist
			if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service that already holds a non-empty matching playlist keeps its object, and
				// the activity adopts it so both share one Playlist. A service with none, or an
				// empty one, is given the activity's.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					// Adopt the service's playlist if it holds the same tracks
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}

				// A requested track plays only when the service is stopped, or paused on a
				// different playlist, so playback of this playlist is not cut into. The request is
				// used up either way.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		} // onServiceConnected

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only serviceBound is cleared here; the audioService field is left as it is.
			serviceBound = false;
		}
	};

	// Cache service connection

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// After binding, the cache is pointed at its file and loaded if present. Then a fresh
			// CacheSyncTask is given this activity and started.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadIfAvailable("Audio538704_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio538704.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// All cache references are dropped, so cache actions fall back to sending intents to
			// AudioCacheService.
			cacheObserver = null;
			audioCacheService = null;
		}
	};

	// Player UI updates

	@SuppressWarnings ("FieldCanBeLocal")
	private int displayRotation = -1;

	/**
	 * Rebuilds the player controls from the service. It shows the idle state when the service is
	 * not playing this playlist; otherwise it sets duration, position, title and play/pause
	 * buttons and installs the seek listener again.
	 */
	private void refreshPlaybackUi() {
		// Looked up on every call, since onStop clears seekBar; with no seek bar in the layout,
		// nothing is updated.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar == null) {
			return;
		}

		if ((audioService == null) || !isPlayingPlaylist()) {
			// The service is not playing this playlist

			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));

			stopBlinking();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

			return;
		}

		seekBar.setEnabled(true);

		int pos = 0;

		// Duration and position are read only from a prepared player, and -1 from either shows
		// 0:00. Example: position 65000 and duration 180000 put the bar at 65000 of 180000.
		if (audioService.isPrepared()) {
			seekBar.setMax(audioService.getDuration());

			// Replace the title if it is missing or shows "no track"

			if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			pos = audioService.getCurrentPosition();

			String positionText = "0:00";

			if (pos != -1) {
				seekBar.setProgress(pos);

				positionText = TimeFormatter.format(pos);
			} else {
				seekBar.setProgress(0);
			}

			setCurrentTimeText(positionText);

			positionText = "0:00";

			int duration = audioService.getDuration();

			if (duration != -1) {
				positionText = TimeFormatter.format(duration);
			}

			setTotalTimeText(positionText);

			if (audioService.isPlaying()) {
				// While playing, progressUpdater first runs one second later and then keeps
				// re-posting itself.
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		} else {
			seekBar.setProgress(0);
		}

		seekBar.setOnSeekBarChangeListener(
			new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek, and only on this playlist; setProgress calls from code
					// pass fromUser false. The time text follows the drag even when no seek
					// happens.
					if (fromUser && (audioService != null)) {
						// Only seek when the service is playing this playlist
						if (isPlayingPlaylist()) {
							audioService.seekTo(progress);
						}

						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

		// updatePlayPauseButtons also requires isPlayingPlaylist before showing pause.
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Checks, in order, that external storage is mounted, that there is a playlist and a valid
	 * index, that the track is not a live stream, and that ringtones have a phone. Each failure
	 * shows a toast and stops. On success SetRingtoneService receives the item, the playlist
	 * folder and the RingtoneManager type.
	 */
	private void setRingtone(int index, int ringtoneType) {
		final String externalStorageState = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();

			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

			return;
		}

		AudioItem selectedAudioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

		if (selectedAudioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

			return;
		}

		if (selectedAudioItem.type.isLiveStream()) {
			Toast.makeText(
				this,
				getString(
					R.string.unable_to_set_live_stream,
					getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();

			return;
		}

		if (!hasCellularPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
			Toast.makeText(
				this,
				R.string.unable_to_set_ringtone_on_wifi,
				Toast.LENGTH_LONG).show();

			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);

		intent.putExtra("com.norterio.mckekeleutozen.SetRingtoneService.AUDIO_ITEM", selectedAudioItem);
		intent.putExtra("com.norterio.mckekeleutozen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.norterio.mckekeleutozen.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * itemResId is menu group 1, 2 or 3 and also serves as the permission request code. It and
	 * index are saved first, so the dialogs and onRequestPermissionsResult can finish the job.
	 */
	private void setTrackAsSound(int itemResId, int index) {
		permissionRequestCode = itemResId;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, a dialog explains first and only its OK button
			// requests the permission; cancel or dismissal drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user why the permission is needed
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							default:
							case DialogInterface.BUTTON_NEGATIVE:

								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:

								ActivityCompat.requestPermissions(
									Audio538704.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									permissionRequestCode);

								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				// The request code comes back in onRequestPermissionsResult()

				ActivityCompat.requestPermissions(
					this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					itemResId);
			}
		} else {
			// With storage permission already granted, the matching RingtoneManager type is set
			// now; values other than 1 to 3 do nothing.
			switch (itemResId) {
			case 1:
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			} // switch

			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	} // setTrackAsSound

	/**
	 * Saves the request, then asks whether to open the system write-settings page for this
	 * package. The answer returns in onActivityResult with WRITE_SETTINGS_REQUEST_CODE; cancel or
	 * dismissal drops the request.
	 */
	private void requestWriteSettingsPermission(int itemResId, int index) {
		permissionRequestCode = itemResId;
		pendingTrackIndex = index;

		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					default:
					case DialogInterface.BUTTON_NEGATIVE:

						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:

						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

						intent.setData(Uri.parse("package:com.norterio.mckekeleutozen"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);

						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	} // requestWriteSettingsPermission

	private void stopBlinking() {
		// Without a current-time view there is nothing to make visible, so the timer is left
		// running.
		if ((blinkTimer == null) || (currentTimeView == null)) {
			return;
		}

		blinkTimer.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	// Shows the pause button while this playlist is playing and the play button otherwise

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Example: the service playing another playlist passes true, yet the play button shows,
		// because isPlayingPlaylist is false.
		isPlaying = isPlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	// Updates the seek bar and current time every second while playing

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reads the position once per second; -1 is passed to the seek bar as it is, with 0:00
			// shown. The chain stops when playback stops, when onStop clears seekBar, or when no
			// service is set.
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int pos = audioService.getCurrentPosition();

				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000L);
				}
			}
		}
	};

	private boolean isNewHtml(String html) {
		// True for any non-null uri other than the last failed one; null is never new.
		return (html != null) && !html.equals(lastBadHtml);
	}

	/**
	 * If the menu is not inflated yet, progressPending makes onCreateOptionsMenu show the progress
	 * later; otherwise the action view is expanded now and the flag cleared.
	 */
	private void showRefreshProgress() {
		progressPending = true;

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
	}

	// Show a simple toast message

	private void showToast(String message) {
		// One Toast is reused, so a new message replaces the text of the one showing instead of
		// queueing another.
		if ((message == null) || (message.length() <= 0)) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	// Playlist adapter management

	private void refreshPlaylistAdapter() {
		// Creates the adapter once, passing this activity three times plus the playlist and row
		// layout, and afterwards only swaps its playlist. It then restores the saved scroll row
		// and handles a pending autoplay the way onServiceConnected does.
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
				new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio538704));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			// listIndex is the row savePlaybackState wrote, or 0 on first run.
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Autoplay needs both the playlist and the service; without the service it waits for
		// onServiceConnected.
		if ((playlist == null) || (audioService == null)) {
			return;
		}

		boolean playlistsMatch;

		// A requested track plays only when the service is stopped, or paused on a different
		// playlist, and the request is used up either way.
		if (autoPlayTrack >= 0) {
			playlistsMatch = playlist.isSameAs(audioService.getPlaylist());

			if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
				playTrackAt(autoPlayTrack);
			}

			autoPlayTrack = -1;
		} else {
			if (!autoPlayPending) {
				return;
			}

			playlistsMatch = playlist.isSameAs(audioService.getPlaylist());

			if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
				playTrackAt(0);
			}
		}

		autoPlayPending = false;
	}

	/**
	 * Handles the manager's results. A loaded or expanded playlist replaces the activity's, keeps
	 * the saved modes and is passed to the service; a failed load starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.norterio.mckekeleutozen.Audio538704.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service's list with the
				// old one; true when the service has no list or the same one, and false while
				// unbound.
				boolean playlistsMatch = (audioService != null) &&
					((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode prevLoadedRepeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode prevLoadedShuffleMode = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio538704_PlaylistManager.getCurrentPlaylist();

				// If the manager holds no playlist, there is nothing to apply; the indicators and
				// list stay as they were.
				if (loadedPlaylist == null) {
					return;
				}

				playlist = loadedPlaylist;
				// The saved modes override whatever the loaded file held.
				playlist.repeatMode = prevLoadedRepeatMode;
				playlist.shuffleMode = prevLoadedShuffleMode;
				applyPlaylistChange(playlist);
				refreshPlaylistAdapter();
				updateShuffleIndicator(getSavedShuffleMode());
				updateRepeatIndicator(getSavedRepeatMode());
				// The loaded list, with the saved modes, is written back to the JSON file.
				savePlaylist();

				// When the service was on the old list or had none, it is moved to the new object
				// even if applyPlaylistChange returned early.
				if (playlistsMatch) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
				}

				refreshPlaybackUi();

				// Blinking resumes when the service is paused on the new playlist, since
				// refreshPlaybackUi does not start it.
				if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			} else if ("com.norterio.mckekeleutozen.Audio538704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Start a new expansion pass

				expandPlaylist();
			} else if ("com.norterio.mckekeleutozen.Audio538704.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load, except nothing is saved and the refresh progress is always
				// hidden, even when no playlist came back.
				boolean playlistsMatch = (audioService != null) &&
					((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode prevLoadedRepeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode prevLoadedShuffleMode = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio538704_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = prevLoadedRepeatMode;
					playlist.shuffleMode = prevLoadedShuffleMode;
					applyPlaylistChange(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					if (playlistsMatch) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshProgress();
			} else if ("com.norterio.mckekeleutozen.Audio538704.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.norterio.mckekeleutozen.Audio538704.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status must be a PlaylistStatus name, as valueOf throws otherwise; only
				// ERROR_EXPANDING hides the progress.
				String status = intent.getStringExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.STATUS");

				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
					default:
						break;
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					case ERROR_SAVING:
					case ERROR_LOADING:
					}
				}
			}
		} // onReceive
	} // class PlaylistManagerReceiver
}
