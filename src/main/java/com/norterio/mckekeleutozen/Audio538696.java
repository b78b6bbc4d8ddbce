/*
 * Drives a playlist screen that mirrors and controls a separately running audio playback service.
 * onStart binds the audio and cache services and registers local broadcast receivers, and onStop
 * undoes all of it. In between, service callbacks and broadcasts keep the seek bar, time labels,
 * play/pause buttons, track title and list rows in step with the service. The playlist is built
 * either straight from resource arrays or by a playlist manager service that loads, expands and
 * saves it and reports back by broadcast. Shuffle and repeat modes live in named shared
 * preferences, while the scroll position and playback state go to the activity's own preferences.
 * A per-track context menu leads to track info dialogs, setting sounds, sharing and cache
 * downloads, and permission steps carry the request between callbacks in pendingSoundType and
 * pendingTrackIndex.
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

public class Audio538696 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Background pass that reconciles each playlist row's cache record with the files on disk and
	 * with the audio service's current playback, and returns whether any record changed. The
	 * activity field must be set before execute(); the task reads the activity's playlist, audio
	 * service and cache service from the background thread and reports back through onPostExecute
	 * on the UI thread.
	 */
	final class CacheSyncTask extends AsyncTask {

		@Override
		protected final Object doInBackground(Object args[]) {
			boolean cacheEnabled = false;
			boolean prefetchEnabled = false;

			boolean needsUpdate = false;

			// Local copies, so the whole pass works on the same playlist and service references
			// even if the activity's fields are reassigned on the UI thread meanwhile.
			final Playlist pl = activity.playlist;
			final AudioService service = activity.audioService;
			// Without a playlist or a bound cache service there is nothing to reconcile, and the
			// task reports no change.
			if ((pl != null) && (activity.audioCacheService != null)) {

				// Settings are read once per pass, so every row is judged against the same values.
				cacheEnabled = CacheSettings.isCacheEnabled();

				prefetchEnabled = CacheSettings.isPrefetchEnabled();

				if (service != null) {

					boolean isActivePlaylist;
					// Playback statuses only mean something for rows of the list the service is
					// actually playing; isActivePlaylist gates every status update below.
					isActivePlaylist = pl.isSameAs(service.getPlaylist());

					AudioItem currentItem;
					if (isActivePlaylist) {
						currentItem = service.getCurrentItem();
					}
					else {
						// Comparison target when this list is not the service's; isCurrent only
						// takes effect together with isActivePlaylist.
						currentItem = AudioItem.empty();
					}

					int count = pl.size();
					String uri;

					for (int i = 0; i < count; i++) {
						// Checked at the top of every row, so the cancel(true) issued in onStop
						// ends a long pass at the next row.
						if (isCancelled()) {
							break;
						}

						AudioItem item = pl.getItem(i);
						if (item == null) {
							continue;
						}

						uri = item.uri;
						boolean isCurrent = item.sameTrack(currentItem);

						// Rows without a cache record skip reconciliation but can still receive a
						// playback status further down.
						if (activity.audioCacheService.isAvailable(uri)) {

							CacheItem cacheItem = activity.audioCacheService.getItem(uri);

							// A row flagged as cached keeps the flag only while caching is enabled
							// and its named file exists. Example: cached is true but the cache
							// setting is off, so fileOk is false, the flag is cleared and the list
							// is marked for refresh.
							if (cacheItem.cached) {
								boolean fileOk = cacheEnabled
									&& (activity.audioCacheService != null)
									&& (cacheItem.fileName != null)
									&& (cacheItem.fileName.length() > 0)
									&& (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
								if (!fileOk) {
									// File is missing or cache disabled - clear flag.
									activity.audioCacheService.setCached(uri, false);
									needsUpdate = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A finished download that was never flagged is promoted to cached
								// when its file exists; otherwise its state is reset to NONE so it
								// no longer shows as downloaded. Either way the row changed, so
								// needsUpdate is set.
								boolean fileOk = cacheEnabled
									&& (activity.audioCacheService != null)
									&& (cacheItem.fileName != null)
									&& (cacheItem.fileName.length() > 0)
									&& (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

								if (fileOk) {
									activity.audioCacheService.setCached(uri, true);
								}
								else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								needsUpdate = true;
							}

							// The state is read after the checks above; the prefetch and
							// stale-status decisions are made from it.
							CacheItem.CacheState cacheState = cacheItem.state;

							if (prefetchEnabled && cacheState == CacheItem.CacheState.QUEUED) {
								// Queued items are downloaded when pre-fetching is enabled.
								if (item.isCacheable() && !item.type.isLiveStream()) {
									// Live streams and items that are not cacheable are left in
									// the QUEUED state without a download request.
									activity.audioCacheService.queueDownload(item.uri);
								}
							}
							else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
								// Clear a playing/streaming status that no longer applies.
								if (!isActivePlaylist || !isCurrent) {
									// A row still marked PLAYING or STREAMING that is not the
									// service's current track of the active list is set to
									// STOPPED.
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									needsUpdate = true;
								}
							}
						}

						// The service's current row of the active list takes its status from the
						// service: STREAMING or PLAYING while playing, PAUSED when paused. A
						// stopped service leaves the status unchanged here.
						if (isActivePlaylist && isCurrent) {
							if (service.isPlaying()) {
								if (service.isStreaming()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									needsUpdate = true;
								}
								else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									needsUpdate = true;
								}
							}
							else if (service.isPaused()) {
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								needsUpdate = true;
							}
						}
					}
				}
				else {
					// Audio service not available - only check the cached files
					int count = pl.size();
					// Playback statuses are neither set nor cleared in this branch; only the
					// cached flag and DOWNLOADED state are checked against the disk.
					String uri;

					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = pl.getItem(i);
						if (item == null) {
							continue;
						}

						uri = item.uri;

						if (activity.audioCacheService.isAvailable(uri)) {

							CacheItem cacheItem = activity.audioCacheService.getItem(uri);

							// Same flag and file rules as the branch above, so the two branches
							// must be kept in step when those rules change.
							if (cacheItem.cached) {
								boolean fileOk = cacheEnabled
									&& (activity.audioCacheService != null)
									&& (cacheItem.fileName != null)
									&& (cacheItem.fileName.length() > 0)
									&& (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
								if (!fileOk) {
									// File is missing - or cache disabled - clear flag.
									activity.audioCacheService.setCached(uri, false);
									needsUpdate = true;
								}

							}
							else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileOk = cacheEnabled
										&& (activity.audioCacheService != null)
										&& (cacheItem.fileName != null)
										&& (cacheItem.fileName.length() > 0)
										&& (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
									if (fileOk) {
										activity.audioCacheService.setCached(uri, true);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									needsUpdate = true;
								}
							}
						}
					}
				}
			}

			// The Boolean arrives as the Object parameter of onPostExecute.
			return new Boolean(needsUpdate);
		}

		/**
		 * Runs on the UI thread; the adapter is refreshed only when some record changed and the
		 * task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object obj) {
			Boolean needsUpdate = (Boolean) obj;

			if (isCancelled()) {
				return;
			}

			if (needsUpdate && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Nothing to undo on cancel: records already changed stay changed, and no list refresh
		 * happens.
		 */
		@Override
		protected final void onCancelled() {}

		/**
		 * Must be assigned before execute(); every value the task needs is read through this
		 * reference.
		 */
		Audio538696 activity;

		CacheSyncTask() {}
	}




	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}




	/**
	 * Receives the audio service's local broadcasts while the activity is started, registered in
	 * onStart and unregistered in onStop, and reflects them in the playback controls and list
	 * rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String text;


			// Broadcasts are ignored unless this activity's playlist holds the same tracks as the
			// service's, so playback of a different list leaves these controls alone.
			if (!isPlayingCurrent()) {
				return;
			}

			if ("com.norterio.mckekeleutozen.broadcast.STATE_CHANGED".equals(action)) {
				text = intent.getStringExtra("com.norterio.mckekeleutozen.extra.STATE");
				intent.getIntExtra("com.norterio.mckekeleutozen.extra.PLAYER_TYPE", 0);

				// Enum valueOf throws for an unknown name or a missing extra, so the sender must
				// always supply a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(text);

				switch (state) {
					// Stopped resets progress and time to zero, shows the play button and a steady
					// time label, and clears the title unless it already shows the no-track text.
					case Stopped:
						// The seek bar reference is dropped in onStop, so it may need looking up
						// again here.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("" + 0 + ":00");
						updatePlayPauseButtons(false);
						stopBlink();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// Preparing already shows the pause button and the service's now-playing text
					// while the seek bar sits at zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("" + 0 + ":00");
						break;

					// Playing pulls position, duration and title from the service through
					// syncPlaybackUi, which also starts the once-a-second progress updates.
					case Playing:
						syncPlaybackUi(); // set initial progress from service
						updatePlayPauseButtons(true);
						stopBlink();
						break;

					// Paused keeps the position but makes the time label blink through blinkTimer
					// until a later state calls stopBlink.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					default:
						break;
				}

				// Every state change redraws all rows so the adapter can show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.norterio.mckekeleutozen.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra goes straight into the seek bar, whose maximum syncPlaybackUi
				// sets from getDuration, and is also formatted for the time label.
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.norterio.mckekeleutozen.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
			}
			else if ("com.norterio.mckekeleutozen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				text = intent.getStringExtra("com.norterio.mckekeleutozen.extra.NOW_PLAYING_TEXT");
				// An empty text falls back to the no-track string; a non-empty text is blanked
				// when the service is stopped and the title is not already the no-track string,
				// matching the Stopped case above.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null
					&& audioService.getState() == AudioService.PlaybackState.Stopped
					&& statusText != null
					&& !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.norterio.mckekeleutozen.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.norterio.mckekeleutozen.broadcast.ERROR".equals(action)) {
				// Error text replaces the title only when the extra is present; the playback
				// controls are left as they are.
				text = intent.getStringExtra("com.norterio.mckekeleutozen.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}




	/**
	 * Handles replies from the playlist manager service, which loads, expands and saves this
	 * screen's playlist in the background and hands results over through its static current
	 * playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.norterio.mckekeleutozen.Audio538696.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before playlist is replaced, because it compares the service's list
				// with the old local list: the service adopts the new list only if it had none or
				// was playing the old one.
				boolean fromServiceList = (audioService != null)
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// The stored shuffle and repeat modes override whatever the loaded list carries,
				// so the user's last choice survives a reload.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audio538696_PlaylistManager.getCurrentPlaylist();

				if (pl != null) {

					playlist = pl;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Aligns the new list's current index and playback state with the service's
					// list before the adapter and indicators are redrawn.
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded list is saved back at once; the expanded branch below skips this
					// step.
					savePlaylist();

					if (fromServiceList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// After the swap the seek bar and buttons are refreshed, and a paused track of
					// this list restarts the blinking time label.
					syncPlaybackUi(); // sync progress

					if (audioService != null) {
						if (isPlayingCurrent()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			}
			else if ("com.norterio.mckekeleutozen.Audio538696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A saved list could not be used, so the list is rebuilt from the resource arrays
				// through an expand request.
				loadPlaylist();
			}
			else if ("com.norterio.mckekeleutozen.Audio538696.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same steps as the loaded case, without the immediate save or the playback
				// refresh.
				boolean fromServiceList = (audioService != null)
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audio538696_PlaylistManager.getCurrentPlaylist();

				if (pl != null) {

					playlist = pl;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (fromServiceList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Stops even when no list arrived, so an empty expansion result does not leave the
				// refresh action spinning.
				stopRefreshAnimation();
			}
			else if ("com.norterio.mckekeleutozen.Audio538696.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.norterio.mckekeleutozen.Audio538696.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING changes the screen: it stops the refresh animation started
				// by loadPlaylist. The status extra must be a PlaylistStatus name, or valueOf
				// throws.
				String c = intent.getStringExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.STATUS");
				if (c != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(c);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						case ERROR_SAVING:
						case ERROR_LOADING:
						default:
							break;
					}
				}
			}
		}
	}




	/**
	 * Receives the ringtone service's result broadcasts; both actions are accepted and cause no UI
	 * change.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.norterio.mckekeleutozen.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.norterio.mckekeleutozen.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}




	/**
	 * Aligns the service with a newly obtained list pl. When the service already holds a list with
	 * the same tracks, pl's current index follows the service's current track and pl takes over
	 * the service's playback state before pl replaces the service's list. Example: the service
	 * list sits at index 3 on its current item, so pl.setCurrentIndex(3) runs and then the service
	 * receives pl.
	 */
	private void syncServicePlaylist(Playlist pl) {
		if ((audioService != null) && (pl != null)) {

			Playlist asp = audioService.getPlaylist();
			if (asp != null) {
				Playlist.validate();
				if (!asp.isEqualTo(playlist)) {
					// A service list with different tracks means other playback; returning here
					// leaves both the service and pl as they are.
					if (!asp.isSameAs(pl)) {
						return;
					}
					// Both lists contain the same tracks - keep the service's current track.
					int index;
					// The service list's index is used when it still points at the service's
					// current item; otherwise the item is searched in pl, first as an object and
					// then by uri. Example: index -1, so the current item is looked up, found at
					// position 5 by uri, and pl moves to 5.
					index = asp.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(asp.getItem(index), audioService.getCurrentItem())) {
						AudioItem asi = audioService.getCurrentItem();
						if (asi != null) {
							index = pl.indexOf(asi);
							if (index == -1) {
								index = pl.indexOfUri(asi.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1 or one out of range leaves pl's current position as it was.
					if (pl.isValidIndex(index)) {
						pl.setCurrentIndex(index);
					}
				}
				pl.playbackState = audioService.getState();
			}

			// Every hand-over of a list to the service in this class also writes startIndex 0.
			audioService.setPlaylist(pl);
			audioService.startIndex = 0;
		}
	}




	/**
	 * Builds the share and now-playing sentence for one item: the title with any non-empty album,
	 * artist and year in parentheses, the uri added for remote items, and the uri alone when there
	 * is no title. Example: title Song, album empty, artist Band, year 1999 gives Song (Band,
	 * 1999), which is then wrapped in the listening_to string resource.
	 */
	private String buildNowPlayingText(AudioItem asi) {
		String msg = "";
		if (asi != null) {
			String title, artist, album, year;
			title = asi.title;
			if (title != null && title.length() > 0) {
				album = asi.album;
				artist = asi.artist;
				year = asi.year;
				boolean albumOk = (album != null && album.length() > 0);
				boolean artistOk = (artist != null && artist.length() > 0);
				boolean yearOk = (year != null && year.length() > 0);
				if (albumOk || artistOk || yearOk) {
					msg = title + " (";
					if (albumOk) {
						msg += album;
						if (artistOk) {
							msg += ", " + artist;
						}
						if (yearOk) {
							msg += ", " + year;
						}
					}
					else {
						if (artistOk) {
							msg += artist;
							if (yearOk) {
								msg += ", " + year;
							}
						}
						else {
							if (yearOk) {
								msg += year;
							}
						}
					}
					msg += ")";
				}
				else {
					msg = title;
				}
				// Remote items also carry their address, so a shared message points to the stream.
				// Example: Song (Band) becomes Song (Band), a space, then the uri.
				if (asi.isRemote()) {
					if (msg.length() > 0) {
						msg += " ";
					}
					msg += asi.uri;
				}
			}
			else {
				// Set audio URI if little other information
				String uri = asi.uri;
				if (uri == null || uri.length() <= 0) {
					msg = "";
				}
				else {
					msg = asi.uri;
				}
			}
		}
		else {
			msg = "";
		}

		// The result always passes through listening_to, also when msg is empty because the item
		// is null or has no uri.
		msg = getString(R.string.listening_to, msg);

		return msg;
	}

	/**
	 * Second step of setting a sound, after write-settings access: stores the request in the
	 * pending fields, then either asks for storage permission, with the menu type 1 to 3 as
	 * request code answered in onRequestPermissionsResult, or sets the sound at once when storage
	 * permission is already granted.
	 */
	private void setSoundWithPermission(int type, int item) {
		pendingSoundType = type;
		pendingTrackIndex = item;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; the permission is requested after confirmation.

				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int button) {
							// One listener serves both buttons, so the button id decides: only OK
							// goes on to the system permission request, and every other outcome
							// drops the pending request.
							switch (button) {
								case DialogInterface.BUTTON_NEGATIVE:
									// Cancel
									pendingSoundType = -1;
									pendingTrackIndex = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									// OK - show permission request dialog
									ActivityCompat.requestPermissions(Audio538696.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingSoundType);
									break;
								default:
									// Cancel
									pendingSoundType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancel
							pendingSoundType = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		}
		else {
			// Menu types 1, 2 and 3 map to ringtone, notification and alarm sound types 1, 2 and 4.
			switch (type) {
				case 1:
					setAsSound(item, 1);
					break;
				case 2:
					setAsSound(item, 2);
					break;
				case 3:
					setAsSound(item, 4);
					break;
				default:
					break;
			}

			// Cleared after the direct path so a later permission or settings result cannot replay
			// this request.
			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}
	}




	/**
	 * Called when a metadata lookup finishes: clears the running task and pending item, then on
	 * the handler's thread replaces the progress dialog with the track info dialog. A null tm or
	 * one equal to TrackMetadata.empty() means no stream metadata, so only the item's title and
	 * description are shown.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata tm) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		// The handler is created with the activity, so posted work runs on the activity's thread,
		// where dialogs may be shown.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DLG_TRACK_INFO_PROGRESS);

					String s;
					String title, tmName;
					String NL = System.getProperty("line.separator");
					if (tm == null || tm == TrackMetadata.empty()) {
						s = "";
						title = item.title;
					}
					else {
						tmName = tm.getSongTitle();
						// A reported song title goes below the item title after two line
						// separators. Example: item Radio One and song Tune give Radio One, a
						// blank line, then Tune.
						title = (tmName.length() > 0 ? item.title + NL + NL + tmName : item.title);
						// Five lines built from string resources: online or offline status,
						// current and unique listeners, peak, maximum and bitrate; any non-zero
						// online value counts as online.
						s = getString( (tm.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) ) + NL;
						s += getString(R.string.metadata_current_listeners, tm.currentListeners, tm.uniqueListeners) + NL;
						s += getString(R.string.metadata_peak_listeners, tm.peakListeners) + NL;
						s += getString(R.string.metadata_max_listeners, tm.maxListeners) + NL;
						s += getString(R.string.metadata_bitrate, tm.bitrate);
					}

					// Kept in fields rather than passed on, because onPrepareDialog reads them and
					// onSaveInstanceState carries them across recreation.
					trackInfoTitle = title;
					trackInfoShoutcast = s;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// showingTrackInfo tells onPrepareDialog to fill the view and is cleared when
					// the dialog is closed with OK or cancelled.
					showingTrackInfo = true;
					showDialog(DLG_TRACK_INFO);

					isNewBadHtml(item.uri);
				}
			});
		}
	}
	// Track-info methods called by Audio538696_TrackInfoCallback and Audio538696_TrackInfoFallback.
	void clearTrackInfo() { trackInfoTask = null; pendingTrackInfoItem = null; }
	void refreshTrackInfoViews() { }
	/**
	 * Resets the saved scroll so the next description starts at the top.
	 */
	void prepareTrackInfoDialog() { trackInfoScrollY = 0; }




	/**
	 * Shows exactly one of play and pause: pause only when primaryMode is true and this activity's
	 * list is the service's list, otherwise play. Button references are found on first use and
	 * kept.
	 */
	private void updatePlayPauseButtons(boolean primaryMode) {
		boolean isCurrent = primaryMode && isPlayingCurrent();
		if (isCurrent) {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}




	/**
	 * True when uri is non-null and differs from the last stream recorded as giving no metadata;
	 * the progress dialog uses it to avoid querying such a stream twice in a row.
	 */
	private boolean isNewBadHtml(String uri) {
		return (uri != null) && !uri.equals(lastBadHtml);
	}




	/**
	 * SHUFFLE keeps the current icon and tints it with the primary color; SEQUENTIAL and any other
	 * value reset the shuffle icon and tint it with the secondary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int color;

			switch (shuffleMode) {
				case SEQUENTIAL:
					// Currently playing playlist sequentially
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;

				case SHUFFLE:
					// Currently shuffling
					color = primaryColor;
					break;

				default:
					// Default style
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}




	/**
	 * Applies a shuffle mode to the activity's list, the service's list and the stored preference,
	 * then updates the indicator and shows message when it is non-empty. Choosing SHUFFLE reorders
	 * the local list; choosing SEQUENTIAL only sets the mode field.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist pl = audioService != null ? audioService.getPlaylist() : null;
		if (pl != null) {
			pl.shuffleMode = shuffleMode;
			boolean doShuffle = (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				&& (playlist == null ? true : !pl.hasSameOrder(playlist));
			// The service's list is shuffled only when its order differs from the local list's, so
			// a list that already matches the freshly shuffled local order is left alone.
			if (doShuffle) {
				pl.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		// commit writes synchronously; getShuffleMode reads this key, so the preference rather
		// than the list field is the source of truth for the mode.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(MASTER_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}




	/**
	 * OFF and ALL_TRACKS both use the plain repeat icon and differ in tint, secondary versus
	 * primary; ONE_TRACK switches to the repeat-one icon in the primary color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;

			switch (repeatMode) {
				case OFF:
					// Currently not repeating
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;

				case ONE_TRACK:
					// Currently repeating current track
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;

				case ALL_TRACKS:
					// Currently repeating whole list of tracks
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;

				default:
					// Default color
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}




	/**
	 * Pushes the repeat mode to the service first, then to the local list, the indicator and the
	 * stored preference, which getRepeatMode treats as the authority.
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
				editor.putString(MASTER_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}




	/**
	 * On API 23 and above the write-settings right is granted on a system screen, not by a runtime
	 * dialog. After confirmation the settings screen for this app opens with
	 * REQUEST_CODE_PERMISSION_WRITE_SETTINGS, and onActivityResult resumes from the stored pending
	 * fields.
	 */
	private void requestWriteSettingsPermission(int type, int item) {
		pendingSoundType = type;
		pendingTrackIndex = item;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int button) {
					switch (button) {
						case DialogInterface.BUTTON_NEGATIVE:
							// Cancel
							pendingSoundType = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// OK - show settings screen to change permission
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.norterio.mckekeleutozen"));
							startActivityForResult(intent, REQUEST_CODE_PERMISSION_WRITE_SETTINGS);
							break;
						default:
							// Cancel
							pendingSoundType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancel
					pendingSoundType = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	/**
	 * Reuses one Toast, created on first use, so repeated shuffle and repeat messages update the
	 * same toast instead of making a new one each time.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The share item is forced into the toolbar when shown, and the refresh item exists only when
	 * needRefreshAction is set. If a refresh was requested before this menu existed, its animation
	 * starts now that the item is available.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater;
		MenuItem menuItem;

		menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible) {
			menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdManager.load();
	}

	/**
	 * Only the write-settings request is handled here: when access is now granted and a request is
	 * pending, the flow continues in setSoundWithPermission; when it is denied, the pending
	 * request is dropped. The base class always sees the result as well.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_PERMISSION_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingSoundType != -1 && pendingTrackIndex != -1) {
						setSoundWithPermission(pendingSoundType, pendingTrackIndex);
					}
				}
				else {
					pendingSoundType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes are the menu sound types 1 to 3 from setSoundWithPermission, mapped to sound
	 * types 1, 2 and 4 as on the direct path. The pending fields are cleared afterwards for every
	 * request code, including those passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

					setAsSound(pendingTrackIndex, 1);
				}
				break;
			}

			case 2: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

					setAsSound(pendingTrackIndex, 2);
				}
				break;
			}

			case 3: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

					setAsSound(pendingTrackIndex, 4);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingSoundType = -1;
		pendingTrackIndex = -1;
	} // onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)

	/**
	 * Named private preferences that hold the shuffle and repeat modes; the scroll position and
	 * playback state use getPreferences, a separate file.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences(MASTER_PREFS_IDENTIFIER, Context.MODE_PRIVATE);
	}


	/**
	 * Lower-cased into audio_event by getEventName.
	 */
	private static final String EVENT_PREFIX = "Audio";

	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DLG_TRACK_INFO = 2;
	private static final int DLG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Request code matched in onActivityResult for the system write-settings screen.
	 */
	private static final int REQUEST_CODE_PERMISSION_WRITE_SETTINGS = 50;

	/**
	 * Keys written by savePlaybackState into the activity's own preferences; the two mode keys
	 * below belong to the named preferences instead.
	 */
	private static final String MASTER_LIST_INDEX = "listIndex";
	private static final String MASTER_CURRENT_TRACK = "currentTrack";
	private static final String MASTER_REPEAT_MODE = "REPEAT_MODE";
	private static final String MASTER_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String MASTER_PLAYER_STATE = "playerState";
	private static final String MASTER_PREFS_IDENTIFIER = "com.norterio.mckekeleutozen.AudioActivity";

	private static boolean enabled = true;

	int defaultColor = -1;

	private static AndromoActivity.ToolbarThemePolicy helper = new AndromoActivity.ToolbarThemePolicy();

	/**
	 * True when a refresh animation was requested while no refresh menu item existed;
	 * onCreateOptionsMenu starts it later, and it is saved across recreation.
	 */
	private boolean refreshAnimating;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list shown here; after onServiceConnected adopts the service's list it is the same
	 * instance the service plays.
	 */
	private Playlist playlist;
	private MenuItem refreshMenuItem;

	/**
	 * State of the track info dialog, saved in onSaveInstanceState and restored in onCreate so the
	 * dialog survives recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Metadata task now running; cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched; a non-null value restored in onCreate means a fetch was
	 * interrupted by recreation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Uri of the last live stream that returned no metadata or one of the error codes checked in
	 * onPrepareDialog; saved across recreation.
	 */
	volatile String lastBadHtml;

	/**
	 * Whether the toolbar keeps its refresh action, set for expandable playlists and saved across
	 * recreation.
	 */
	private boolean needRefreshAction;
	private boolean playlistIsExpandable;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private int toolbarColor;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	private boolean retainingInstance;
	private boolean blinkVisible = false;
	/**
	 * Autoplay request from the launching intent: autoPlayTrack is a track index or -1, and it is
	 * used up by whichever of onServiceConnected and refreshPlaylistAdapter first has both a list
	 * and a service.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	/**
	 * The binding flags cover the gap between bindService and the connection callback, so onStart
	 * does not bind twice and onStop unbinds even before the connection arrives.
	 */
	private boolean cacheBound;
	private boolean cacheBinding = false;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	// Text view for currently playing track
	private TextView trackTitleView;

	private TextView currentTimeView;

	private TextView totalTimeView;

	/**
	 * Cleared in onStop and looked up again in syncPlaybackUi each time.
	 */
	private SeekBar seekBar;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Created during activity construction, so it posts to the activity's thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick flips the current time label between visible and invisible, which makes it blink
	 * while paused; stopBlink stops the timer and leaves the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});



	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio538696_activity_title);
	}




	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}




	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}




	private static String getEventName() {
		return EVENT_PREFIX.toLowerCase() + "_event";
	}




	/**
	 * Connection to the audio service: on connect it shares lists with the service, restores
	 * blinking for a paused track and handles any autoplay request from the launching intent.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// The binder carries a reference to the service object, so the activity calls the
			// service's methods directly.
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			syncPlaybackUi();

			if (audioService != null) {
				if (isPlayingCurrent()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist asp = audioService.getPlaylist();
				// A service with no list or an empty one takes this activity's list without
				// starting playback.
				if (asp == null || asp.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSameAs(asp)) {
					// Use the service's list instance.
					playlist = asp;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);

					// When both lists hold the same tracks the service's instance replaces the
					// local one, and the adapter is pointed at it so index and state changes made
					// by the service show in the rows.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(asp);
					}
				}

				if (autoPlayTrack >= 0) {
					// Autoplay only starts when it will not interrupt: the service is stopped, or
					// paused on a different list. The request is used up either way.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	private boolean canWriteSettings() {
		// Check for 'Allow modifying system settings' permission.
		// On Android API v.23 and higher, it must be confirmed from a separate settings screen.
		boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
		return result;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.matchesTheme(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Pending set-sound request carried across dialogs, permission prompts and the settings
	 * screen: the menu sound type 1 to 3 and the list position, both -1 when none.
	 */
	int pendingSoundType = -1;
	int pendingTrackIndex = -1;

	/**
	 * A device whose phone type is PHONE_TYPE_NONE cannot take a ringtone; a missing
	 * TelephonyManager is treated as having telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * When the refresh menu item does not exist yet, refreshAnimating records the request so
	 * onCreateOptionsMenu can start the animation later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		refreshAnimating = (refreshMenuItem == null);
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	/**
	 * True when the service's list holds the same tracks as this activity's; most controls and
	 * receivers check this before acting.
	 */
	private boolean isPlayingCurrent() {
		return (audioService != null)
			&& (playlist != null)
			&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Saves the first fully visible row plus the list's playback state and current index in the
	 * activity's preferences. No fully visible row gives -1, stored as 0 so the scroll restore
	 * lands at the top.
	 */
	private void savePlaybackState() {

		if (this.layoutManager == null) {
			return;
		}

		int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1) {
			listIndex = 0;
		}

		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {

				editor.putInt(MASTER_LIST_INDEX, listIndex);

				if (playlist != null) {
					editor.putString(MASTER_PLAYER_STATE, playlist.playbackState.name());
					editor.putInt(MASTER_CURRENT_TRACK, playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}




	/**
	 * Final step for setting a sound, with type 1, 2 or 4 as named by getSoundTypeName. It checks
	 * external storage, the item, live streams and, for ringtones, telephony, then hands the item,
	 * folder and type to SetRingtoneService; every failed check shows a long toast instead.
	 */
	private void setAsSound(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {

				// An out-of-range position, including a -1 left by a cleared pending request,
				// gives null and the could-not-get-item message.
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

				if (item == null) {
					Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
				else if (item.type.isLiveStream()) {
					Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG);
					toast.show();
				}
				else if (!hasTelephony() && (type == 1)) {
					Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
					toast.show();
				}
				else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.norterio.mckekeleutozen.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.norterio.mckekeleutozen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.norterio.mckekeleutozen.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			}
			else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else {
			Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG);
			toast.show();
		}
	}




	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}




	/**
	 * Play, pause and stop always act through the service. Previous and next go to the service
	 * only while it plays this list; otherwise they just move the local list's current row.
	 */
	@Override
	public void onClick(View view) {

		if (view == null) {
			return;
		}

		int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands this list to the service first so the index in the intent refers to
				// it; with no list the index is 0.
				audioService.setPlaylist(this.playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.norterio.mckekeleutozen.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.norterio.mckekeleutozen.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			if (isPlayingCurrent()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				// With no service playing this list the cursor moves locally and the rows are
				// redrawn to show the new current track.
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingCurrent()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();

			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
			// naming the new mode.
			Playlist.RepeatMode repeatMode = getRepeatMode();

			switch (repeatMode) {
				case ONE_TRACK:
					// 1-track to all-tracks
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					// All-tracks to off
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;

				case OFF:
					// Off to current-track
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
			}
		}
	}




	/**
	 * The group id selects the action and the item id carries the list position, as set up in
	 * onCreateContextMenu; an id of -1 goes straight to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int pos = item.getItemId(); // current list position
		Intent intent;

		if (pos == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		// Track info opens the progress dialog; onPrepareDialog then starts the matching metadata
		// task for pendingTrackInfoItem.
		if (groupId == 6) {
			// Show TrackInfo
			if (playlist != null) {
				AudioItem asi = playlist.getItem(pos);
				if (asi != null) {
					asi.type.isLiveStream();
					pendingTrackInfoItem = asi;
					showDialog(DLG_TRACK_INFO_PROGRESS);
				}
			}
			return true;
		}

		switch (groupId) {
			case 1:
				if (ringtoneEnabled) {
					// Setting a sound needs write-settings access first, then storage permission;
					// without access the settings screen is offered and the flow resumes in
					// onActivityResult.
					if (canWriteSettings()) {
						setSoundWithPermission(1, pos);
					}
					else {
						requestWriteSettingsPermission(1, pos);
					}
					return true;
				}
				break;

			case 2:
				if (notificationSoundEnabled) {

					if (canWriteSettings()) {
						setSoundWithPermission(2, pos);
					}
					else {
						requestWriteSettingsPermission(2, pos);
					}
					return true;
				}
				break;

			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, pos);
					}
					else {
						requestWriteSettingsPermission(3, pos);
					}
					return true;
				}
				break;

			case 4:
				if (shareEnabled) {
					intent = null;
					if (playlist != null) {
						AudioItem asi = playlist.getItem(pos);
						if (asi != null) {
							String sMsg = buildNowPlayingText(asi);
							if (sMsg.length() == 0) {
								sMsg = getString(R.string.listening_to, AppInfo.getName(this, defaultColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, sMsg);
						}
						else {
							Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
							toast.show();
						}
					}
					else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;

			case 11: {
				// Download and play when done
				if (playlist != null) {
					AudioItem asi = playlist.getItem(pos);
					if (asi != null && asi.isCacheable() && !asi.type.isLiveStream()) {
						// The play intent is wrapped in a PendingIntent handed to the cache
						// service, to be fired after the download. Two fresh request codes keep
						// this PendingIntent and the playlist-load one apart from each other and
						// from earlier ones.
						int requestCode = RequestCodes.next();
						String title = asi.title;

						Intent sendIntent = new Intent("com.norterio.mckekeleutozen.audio.action.PLAY", null, this, AudioService.class);
						sendIntent.putExtra("com.norterio.mckekeleutozen.extra.TRACK_INDEX", pos);
						sendIntent.putExtra("com.norterio.mckekeleutozen.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							// The playlist id, manager prefix and load intent let the audio
							// service find or reload this list when the intent fires later.
							sendIntent.putExtra("com.norterio.mckekeleutozen.extra.PLAYLIST_ID", playlist.id);
						}
						sendIntent.putExtra("com.norterio.mckekeleutozen.extra.PLAYLIST_MANAGER_PREFIX",
							Audio538696_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							sendIntent.putExtra("com.norterio.mckekeleutozen.extra.TITLE", title);
						}
						Intent loadIntent = Audio538696_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						sendIntent.putExtra("com.norterio.mckekeleutozen.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, sendIntent, 0);
						if (pendingIntent == null) {
							Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
							toast.show();
							return true;
						}

						// A bound cache service takes the request directly; otherwise the service
						// is started with the same uri and the autoplay intent as extras.
						if (audioCacheService != null) {
							audioCacheService.download(asi.uri, false, true, pendingIntent);
						}
						else {
							// The cache service is not running - start it with autoplay.
							Intent downloadIntent = new Intent("com.norterio.mckekeleutozen.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.norterio.mckekeleutozen.extra.FROM_URI", asi.uri);
							downloadIntent.putExtra("com.norterio.mckekeleutozen.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.norterio.mckekeleutozen.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(downloadIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			}

			case 12: {
				// Download without playing
				if (playlist != null) {
					AudioItem asi = playlist.getItem(pos);
					if (asi != null && asi.isCacheable() && !asi.type.isLiveStream()) {
						// Queued through the bound service when available, else started as a plain
						// download without autoplay. Live streams and non-cacheable items are
						// ignored, though the selection still counts as handled.
						if (audioCacheService != null) {
							audioCacheService.queueDownload(asi.uri);
							return true;
						}
						Intent sendIntent = new Intent("com.norterio.mckekeleutozen.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
						sendIntent.putExtra("com.norterio.mckekeleutozen.extra.FROM_URI", asi.uri);
						sendIntent.putExtra("com.norterio.mckekeleutozen.extra.AUTOPLAY", false);
						startService(sendIntent);
						return true;
					}
				}
				return true;
			}

			// Cancelling needs the bound cache service; without it the request is ignored.
			case 13: {
				// Cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem asi = playlist.getItem(pos);
					if (asi != null) {
						audioCacheService.cancelDownload(asi.uri);
						return true;
					}
				}
				return true;
			}

			case 14:
			case 15:
				playTrack(pos);
				getEventName();
				getActivityTitleForAnalytics();
				return true;

			// Pause and stop act only on the row that is the current track of the list the service
			// is playing; other rows are ignored.
			case 16: {
				// Pause
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				return true;
			}

			case 17: {
				// Stop
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				return true;
			}

			// Resetting the current track also seeks the service to 0; for any other row only the
			// stored cache progress is reset, which needs the bound cache service.
			case 18: {
				// Reset progress
				if (audioService != null && playlist != null) {
					boolean updated = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUri(pos), 0);
						}
						updated = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getUri(pos), 0);
						updated = true;
					}

					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}

			// Deleting goes through the bound cache service when present, else through a DELETE
			// start request carrying the uri.
			case 19: {
				// Delete cache
				if (playlist != null) {
					AudioItem asi = playlist.getItem(pos);
					if (asi != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(asi.uri);
						}
						else {
							Intent sendIntent;
							sendIntent = new Intent("com.norterio.mckekeleutozen.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							sendIntent.putExtra("com.norterio.mckekeleutozen.extra.FROM_URI", asi.uri);
							startService(sendIntent);
						}
					}
				}

				return true;
			}

			default:
				return super.onContextItemSelected(item);
		}

		// Reached when a sound or share group is disabled, or sharing built no intent; the
		// selection still counts as handled.
		return true;
	}

	/**
	 * Builds the controls and list, restores dialog and refresh state from bundle, reads an
	 * autoplay index from the launching intent and obtains the playlist, through a manager LOAD
	 * request when the track list is expandable or built directly from resource arrays otherwise.
	 * Services are bound later, in onStart.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Used by every register and unregister call in onStart and onStop.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio538696_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 leaves the inflated layout with its own id.
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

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
		ImageButton controlButton = (ImageButton) findViewById(R.id.prev);
		if (controlButton != null) {
			controlButton.setOnClickListener(this);
		}
		controlButton = (ImageButton) findViewById(R.id.next);
		if (controlButton != null) {
			controlButton.setOnClickListener(this);
		}
		controlButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (controlButton != null) {
			controlButton.setOnClickListener(this);
		}
		controlButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (controlButton != null) {
			controlButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1) {
			defaultColor = AppInfo.getNameResId(this);
		}

		boolean trackInfoActive;
		// trackInfoActive also becomes true when a fetch was interrupted, which changes the
		// maximum age passed with the LOAD request below.
		if (bundle != null) {
			trackInfoActive = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				trackInfoActive = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			// Restoring statusText through setTrackTitle puts the last title back on screen before
			// the service reconnects.
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoActive = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack is -1 when absent, meaning no autoplay.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is already loading, its broadcast delivers the list later, so only the
		// refresh flags are set in that case.
		if (!Audio538696_PlaylistManager.isLoading(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio538696_track_types,
				R.array.Audio538696_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// A saved playlist up to a day old is reused, unless track info is being restored.
				long maxAge = !showingTrackInfo && !trackInfoActive ? 86400000L : 0L;
				// Results come back through the manager's broadcasts, handled by
				// PlaylistManagerReceiver once onStart has registered it.
				Intent loadIntent = new Intent("com.norterio.mckekeleutozen.Audio538696.PlaylistManager.action.LOAD",
					null, this, Audio538696_PlaylistManager.class);
				loadIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
				loadIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(loadIntent);
			}
			else {
				// A fixed list is built in place from the files, titles, descriptions and types
				// resource arrays, with the stored modes and the class name as its id.
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.folder = PLAYLIST_STORAGE_KEY;
				Playlist.PlaylistExpander loaded = pe.addTracks(this, R.array.Audio538696_track_files,
					R.array.Audio538696_track_titles, R.array.Audio538696_track_descriptions,
					R.array.Audio538696_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.id = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistAdapter();
			}
		}
		else {
			// Without saved state the expandable flags are recomputed; with it they were restored
			// above.
			if (bundle == null) {
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
					R.array.Audio538696_track_types, R.array.Audio538696_track_files);
			}
			if (Audio538696_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		findViewById(R.id.contentAdLayout);
		AdManager.load();

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyTheme to derive the colors from the toolbar theme attribute.
		applyTheme(-1);
	}

	/**
	 * DLG_TRACK_INFO builds a dialog around a freshly inflated view kept in trackInfoView for
	 * onPrepareDialog; closing it by OK or cancel clears showingTrackInfo. DLG_TRACK_INFO_PROGRESS
	 * is an indeterminate spinner whose cancel stops the running metadata task.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DLG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int button) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();

			case DLG_TRACK_INFO_PROGRESS:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// removeDialog makes the next showDialog create a fresh dialog, so
						// onPrepareDialog runs again for a later request.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DLG_TRACK_INFO_PROGRESS);
						}
					}
				});
				return pd;
		}
		return super.onCreateDialog(id);
	}
	View trackInfoView;

	/**
	 * Shows playlist in the recycler view, creating the adapter on first use and swapping the list
	 * afterwards, restores the saved scroll position, and runs a pending autoplay when the service
	 * is already bound.
	 */
	private void refreshPlaylistAdapter() {

		if (recyclerView == null) {
			return;
		}

		// Initialize recycler view
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_audio538696));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Reads the index written by savePlaybackState, 0 when none was saved.
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(MASTER_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null) {
			if (audioService != null) {
				boolean isSameList;
				if (autoPlayTrack >= 0) {
					isSameList = playlist.isSameAs(audioService.getPlaylist());
					// Same rule as in onServiceConnected: start only if the service is stopped, or
					// paused on a different list; the request is used up either way.
					if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					isSameList = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}
	}

	/**
	 * Cancels any running metadata task and drops the pending item and the service reference
	 * before the base class tears down.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * An item counts as handled only when handled is set; otherwise the base class gets it. Repeat
	 * items need a list, while shuffle items always apply and still reach the base class
	 * afterwards.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			// The share text comes from the service's now-playing text while it has a prepared
			// track, with the uri added for remote items; otherwise from the list's current item;
			// and when both give nothing, from the app name.
			case R.id.share:
				String msg = "";
				String title;
				if (audioService != null && audioService.isPrepared()) {
					title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						msg = getString(R.string.listening_to, title);
					}
					AudioItem asi = audioService.getCurrentItem();
					if (asi != null && asi.isRemote()) {
						if (msg.length() > 0) {
							msg += " ";
						}
						msg += asi.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					msg = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (msg.length() == 0) {
					msg = getString(R.string.listening_to, AppInfo.getName(this, defaultColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");

				shareIntent.putExtra(Intent.EXTRA_TEXT, msg);

				startActivity(shareIntent);
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();
				handled = true;
				break;

			// Saves the scroll position and state first, so refreshPlaylistAdapter scrolls back to
			// the saved row when the rebuilt list arrives.
			case R.id.refresh:
				savePlaybackState();

				loadPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			default:
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Saving here keeps the scroll position for the next refreshPlaylistAdapter call.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Fills a managed dialog each time it is shown. For the info dialog each optional section,
	 * artist, album, year, stream info and description, is shown with its heading and divider only
	 * when its text is non-empty. For the progress dialog this is where the metadata task for
	 * pendingTrackInfoItem starts.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		TextView view;
		String sMsg;
		View headingView, lineView;
		switch (id) {
			case DLG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					view = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (view != null) {
						sMsg = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
						view.setText(sMsg);
					}
					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					view = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoArtist);
							view.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					view = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoAlbum);
							view.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					view = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoYear);
							view.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoShoutcast);
							view.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					view = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoDescription);
							view.setVisibility(View.VISIBLE);
							// The saved offset is applied in a posted Runnable, after the new text
							// has been laid out, so scrollTo has content to scroll.
							final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (sv != null) {
								sv.post(new Runnable() {
									@Override
									public void run() {
										sv.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DLG_TRACK_INFO_PROGRESS:
				// Live streams query stream metadata unless the same uri last gave none; other
				// items read tags from an asset or a file. Each task reports through the listener
				// or callback built here.
				final AudioItem trackItem = pendingTrackInfoItem;
				if (trackItem != null) {
					if (trackItem.type.isLiveStream()) {
						if (isNewBadHtml(trackItem.uri)) {
							pendingTrackInfoItem = trackItem;
							MetadataLoadTask.AudioListener mll = new MetadataLoadTask.AudioListener() {
								@Override
								public void onMetadataLoaded(TrackMetadata tm) {
									// Remember a stream that gave no metadata, to avoid querying it again.
									if (tm == null || tm == TrackMetadata.empty()) {
										lastBadHtml = trackItem.uri;
									}
									showTrackInfo(trackItem, tm);
								}
								// Error codes -1 and -3 also mark the url; other codes leave
								// lastBadHtml unchanged.
								@Override public void onError(String url, int code) { if (code == -1 || code == -3) lastBadHtml = url; }
							};
							MetadataLoadTask mlt = new MetadataLoadTask(mll);
							trackInfoTask = mlt;
							mlt.execute(new String[]{trackItem.uri});
						}
						else {
							// A stream known to give no metadata skips the query and shows the
							// basic info at once.
							showTrackInfo(trackItem, TrackMetadata.empty());
						}
					}
					else {
						pendingTrackInfoItem = trackItem;
						InfoCallback mll = new Audio538696_TrackInfoCallback(this, trackItem);
						if (trackItem.isAsset()) {
							AssetMetadataTask mdt = new AssetMetadataTask(mll);
							trackInfoTask = mdt;
							try {
								String name = trackItem.uri;
								// Asset names are relative to the list's folder when it has one.
								// Example: folder music and uri a.mp3 open music/a.mp3.
								String folder = (playlist != null) ? playlist.folder : null;

								if (folder != null && !"".equals(folder)) {
									name = folder + "/" + name;
								}

								mdt.execute(new AssetFileDescriptor[]{getAssets().openFd(name)});
							}
							catch (IOException e) {
								// An asset that cannot be opened still gets an info dialog, with
								// only the item's title and description.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DLG_TRACK_INFO_PROGRESS);
											trackInfoTitle = trackItem.title;
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = trackItem.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DLG_TRACK_INFO);
										}
									});
								}
							}
						}
						else {
							FileMetadataTask mdt = new FileMetadataTask(mll);
							trackInfoTask = mdt;
							mdt.execute(new String[]{trackItem.uri});
						}
					}
				}
				else {
					// With no item to query the spinner is simply removed.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DLG_TRACK_INFO_PROGRESS);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Checks the shuffle and repeat submenu items that match the stored modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi, smi;
		SubMenu sm;

		mi = menu.findItem(R.id.shuffle_mode);
		if (mi != null) {
			sm = mi.getSubMenu();
			if (sm != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int selection = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				smi = sm.findItem(selection);
				if (smi != null) {
					smi.setChecked(true);
				}
			}
		}

		mi = menu.findItem(R.id.repeat_mode);
		if (mi != null) {
			sm = mi.getSubMenu();
			if (sm != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int selection = R.id.repeat_mode_off;

				switch (repeatMode) {
					case OFF:
						selection = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						selection = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						selection = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				smi = sm.findItem(selection);
				if (smi != null) {
					smi.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistIsExpandable) {
			AdManager.resume();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Set when the activity is being recreated for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog texts, scroll offset, bad-stream uri, refresh flags and title under the
	 * keys onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		if (pendingTrackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		bundle.putString("LastBad7Html", lastBadHtml);

		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog view only while it is showing; otherwise no
		// offset is written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		bundle.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio and cache services and registers three local receivers; each step is guarded
	 * so a repeated onStart without onStop does not bind or register twice. syncPlaybackUi runs
	 * now and again when the service connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent("com.norterio.mckekeleutozen.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.norterio.mckekeleutozen.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBinding = true;
			bindService(new Intent("com.norterio.mckekeleutozen.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter;
			intentFilter = new IntentFilter("com.norterio.mckekeleutozen.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.norterio.mckekeleutozen.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.norterio.mckekeleutozen.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.norterio.mckekeleutozen.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.norterio.mckekeleutozen.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter;
			intentFilter = new IntentFilter("com.norterio.mckekeleutozen.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.norterio.mckekeleutozen.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter;
			intentFilter = new IntentFilter("com.norterio.mckekeleutozen.Audio538696.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.norterio.mckekeleutozen.Audio538696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.norterio.mckekeleutozen.Audio538696.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.norterio.mckekeleutozen.Audio538696.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.norterio.mckekeleutozen.Audio538696.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		syncPlaybackUi();
	}

	/**
	 * Undoes onStart: saves an expandable playlist, cancels the cache pass, unbinds both services,
	 * unregisters the receivers and drops view references so the next onStart looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistIsExpandable) {
			// Save the playlist if PlaylistManager isn't already saving.
			if (!Audio538696_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also while only binding releases a bindService call whose connection has not
		// arrived yet.
		if (serviceBound || serviceBinding) {
			// Disconnect the Audio Player service.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound || cacheBinding) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBinding = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		// Also clears refreshAnimating, so a later menu creation does not restart an animation
		// that was running at stop time.
		stopRefreshAnimation();
	}

	/**
	 * A toolbarColor of -1 leaves the controls' background as it is; textColor becomes the primary
	 * color through applyTheme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {

		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
			if (playerControls != null) {
				playerControls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyTheme(textColor);
	}
	int displayRotation = -1;

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * theme is either -1, meaning take the primary color from the toolbar theme's text color, or a
	 * color used directly. The secondary color is an inactive variant from the same theme, or the
	 * primary color when no theme is set; playback buttons and time and title texts get the
	 * primary color, the shuffle and repeat indicators the secondary one.
	 */
	private void applyTheme(int theme) {

		if (theme == -1) {
			theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				theme = ThemeUtils.getPrimaryTextColor(ThemeUtils.loadTheme(this, theme));
				primaryColor = theme;
			}
		}
		else {
			primaryColor = theme;
		}

		secondaryColor = primaryColor;

		theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.loadTheme(this, theme), primaryColor);
		}

		ImageView playButton = (ImageView) this.findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		playButton = (ImageView) this.findViewById(R.id.pause);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		textView = (TextView) this.findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		ImageView controlView = (ImageView) findViewById(R.id.prev);
		if (controlView != null) {
			controlView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		controlView = (ImageView) findViewById(R.id.next);
		if (controlView != null) {
			controlView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		controlView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (controlView != null) {
			controlView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		controlView = (ImageView) findViewById(R.id.indicator_repeat);
		if (controlView != null) {
			controlView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) this.findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}




	/**
	 * Views are found on first use; a missing view makes the call do nothing.
	 */
	private void setCurrentTime(String time) {

		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}




	private void setTotalTime(String time) {

		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}




	/**
	 * Stops the blink and forces the time label visible, since the timer may have stopped it in
	 * its invisible phase.
	 */
	private void stopBlink() {
		if (blinkTimer != null) {
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}




	/**
	 * Rebuilds the playback controls from the service. When there is no service or it plays
	 * another list, everything is reset to zero and no-track; otherwise the seek bar range,
	 * position, total time, title and buttons come from the service and the seek bar listener is
	 * attached again.
	 */
	private void syncPlaybackUi() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (audioService == null || !isPlayingCurrent()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("" + 0 + ":00");
			setTotalTime("" + 0 + ":00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}

		seekBar.setEnabled(true);
		if (audioService.isPrepared()) {
			seekBar.setMax(audioService.getDuration());
			if (trackTitleView == null
				|| statusText == null
				|| statusText.equals(getString(R.string.no_track))) {
				// The service's title replaces the shown one only if none is set or it reads
				// no-track, so an error text set by the receiver stays.
				setTrackTitle(audioService.getNowPlayingText());
			}
			int pos = audioService.getCurrentPosition();
			String time;
			// A position of -1 means none is known and shows as 0:00.
			if (pos != -1) {
				time = TimeFormatter.format(pos);
				seekBar.setProgress(pos);
			}
			else {
				time = "0:00";
				seekBar.setProgress(0);
			}
			setCurrentTime(time);
			int dur = audioService.getDuration();
			if (dur != -1) {
				time = TimeFormatter.format(dur);
			}
			else {
				time = "0:00";
			}
			setTotalTime(time);

			// Starts the once-a-second refresh loop in progressUpdater while playing.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else {
			seekBar.setProgress(0);
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags seek; progress set by code also calls this but with fromUser
				// false. Dragging while another list plays only changes the label.
				if (fromUser) {
					if (audioService != null) {
						if (isPlayingCurrent()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// toggle the play button
		boolean isPlaying = audioService.isPlaying();
		updatePlayPauseButtons(isPlaying);
	}
	private AudioCacheApi cacheHelper;
	/**
	 * Connection to the cache service: on connect it selects the cache data file, loads this
	 * screen's cache records and starts a CacheSyncTask to reconcile them with disk and playback.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// Called when the connection with the cache service is established.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadIfAvailable(CACHE_FILENAME);
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio538696.this;
			cacheSyncTask.execute();
		}

		// Called if the cache service crashes or is forcibly removed.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheHelper = null;
		}
	};

	/**
	 * Last text given to setTrackTitle; kept even while the view is missing and saved across
	 * recreation.
	 */
	private String statusText;




	private void setTrackTitle(String text) {

		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}




	/**
	 * Negative positions are ignored; others start playback of that row.
	 */
	@Override
	public void onItemClick(int pos) {
		if (pos < 0) {
			return;
		}
		playTrack(pos);
		getEventName();
		getActivityTitleForAnalytics();
	}




	/**
	 * Builds the long-press menu for a valid row. The group id names the action and the item id is
	 * the row position, both read back in onContextItemSelected; the ringtone entry appears only
	 * with telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int pos) {
		if (playlist == null || !playlist.isValidIndex(pos)) {
			return;
		}

		AudioItem asi;

		asi = playlist.getItem(pos);
		if (asi != null) {
			menu.setHeaderTitle(asi.title);
			menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled) {
			if (hasTelephony()) {
				menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationSoundEnabled) {
			menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled) {
			menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, pos, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Maps sound types 1, 2 and 4 to their names; any other value, including menu type 3, throws,
	 * so callers must translate menu types first.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
			case 4:
				resId = R.string.alarm_sound;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 1:
				resId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private static final String PLAYLIST_FILENAME = "Audio538696_playlist.json";
	private static final String CACHE_FILENAME = "Audio538696" + "_cache.dat";
	private static final String PLAYLIST_STORAGE_KEY = "Audio538696/playlist_980010_245788_538696";

	/**
	 * Reschedules itself every second on the seek bar's queue while the service is playing and
	 * stops as soon as it is not.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar == null) {
				return;
			}

			int pos = audioService.getCurrentPosition();
			if (pos != -1) {
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormatter.format(pos));
			}
			else {
				// A -1 position is passed as progress, which the seek bar clamps to its minimum,
				// and the label reads 0:00.
				seekBar.setProgress(pos);
				setCurrentTime("" + 0 + ":00");
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Asks the manager to rebuild this screen's list from the resource arrays and save it
	 * afterwards. A base list with folder, source, stored modes and id is registered first as the
	 * manager's current playlist, before the expand request goes out.
	 */
	private void loadPlaylist() {

		Intent intent = new Intent("com.norterio.mckekeleutozen.Audio538696.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio538696_PlaylistManager.class);

		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.folder = PLAYLIST_STORAGE_KEY;
		pe.source = Playlist.PlaylistSource.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.id = getClass().getName();
		Playlist pl = pe.build();

		Audio538696_PlaylistManager.setCurrentPlaylist(pl);

		intent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio538696_track_files);
		intent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio538696_track_titles);
		intent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio538696_track_descriptions);
		intent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio538696_track_types);

		intent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The refresh animation runs until PlaylistManagerReceiver sees the expanded list or an
		// expansion error.
		startRefreshAnimation();
	}

	/**
	 * The manager saves its current playlist, so this activity's list is registered just before
	 * the SAVE request.
	 */
	private void savePlaylist() {
		Intent intent;
		intent = new Intent("com.norterio.mckekeleutozen.Audio538696.PlaylistManager.action.SAVE", null,
			this, Audio538696_PlaylistManager.class);

		intent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		Audio538696_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * The stored name decides, SEQUENTIAL when none is stored; the list and service fallbacks
	 * apply only if preferences are unavailable. A stored string that is not a ShuffleMode name
	 * makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(MASTER_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same rules as getShuffleMode, with OFF as the default and the repeat key.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(MASTER_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * One listener serves OK and Cancel, which it tells apart by button id; cancelListener covers
	 * the back key and touches outside the dialog.
	 */
	private void showConfirmDialog(final String text, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(text)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * Makes position current in the local list, hands the list to the service and sends a play
	 * intent for that index. The adapter must have an item at position, else nothing is sent; if
	 * the service is not bound yet, binding starts with the play intent.
	 */
	private void playTrack(int position) {

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem asi = adapter != null ? adapter.getItem(position) : null;
		if (asi == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.norterio.mckekeleutozen.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;

			if (serviceBound) {
				syncPlaybackUi();
			}
			else {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
}
