/*
 * Drives an audio playlist screen that builds or loads a playlist, binds to a playback service and
 * a cache service, and shows their state in a seek bar, time labels, play/pause buttons and a
 * track list. User actions go out as intents started on the playback service, such as play, pause,
 * next and stop. Results come back as local broadcasts, which inner receivers turn into control
 * and list updates. Binding and receiver registration start in onStart and end in onStop, and the
 * service connection couples the activity's playlist to the one the service holds. A background
 * task checks each track's cache status against the files on disk, and context-menu actions set
 * tracks as system sounds, share them, show track info or manage downloads.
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
import android.support.v7.app.AlertDialog;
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
 * One instance is the click listener for every player button and also the item-click and
 * context-menu listener handed to its PlaylistAdapter, so all user input for the screen arrives
 * here.
 */
public class Audio538712 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean firstLaunch = true;

    /**
     * Shared by all instances and read only by isParentReachable, which asks it whether the
     * current theme matches "material".
     */
    private static AndromoActivity.ToolbarThemePolicy navHelper = new AndromoActivity.ToolbarThemePolicy();

    // Service objects
    
    private AudioService       service;
    /**
     * Set when the cache service connects and null until then; every caller either checks for null
     * or falls back to starting the cache service with an explicit intent.
     */
    private AudioCacheService  cacheService;
    private AudioCacheApi      cacheState;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so a non-null field means a live registration.
     */
    private AudioServiceReceiver        audioServiceReceiver;
    private SetRingtoneReceiver         ringtoneReceiver;
    private PlaylistManagerReceiver     playlistReceiver;
    /**
     * Obtained in onCreate; onStart and onStop register and unregister through it, so it must be
     * set before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;

    // UI objects
    
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Keeps the toolbar color from onToolbarSwatchReady; -1 from that callback means no color was
     * supplied, and the field is then left unchanged.
     */
    private int toolbarColor;

    // Playlist objects
    
    protected RecyclerView     recycler;
    protected LinearLayoutManager  layoutManager;
    
    /**
     * Replaced in three places: by the service's own instance when both describe the same list
     * (onServiceConnected), by the playlist manager's result after a load or expand, or built from
     * resources in onCreate.
     */
    private Playlist playlist;
    /**
     * Mirrors the last text passed to setTrackTitle even when no title view exists yet. Several
     * checks compare it with the "no track" string to decide whether a new title may overwrite it.
     */
    private String statusText;

    // Asynchronous tasks
    
    private CacheSyncTask cacheTask; 

    // Dialog data

    private View trackInfoView;

    /**
     * These dialog fields are filled by showTrackInfo, read by onPrepareDialog and saved in
     * onSaveInstanceState, so the track info dialog can be rebuilt after the activity is
     * recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Misc. objects
    
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Used for controls until applyThemeColors runs; it keeps this value if no toolbar theme
     * resolves and no color hint is passed.
     */
    private int themeColor = -536870913;
    /**
     * applyThemeColors sets it either to themeColor or to the theme's inactive variant of that
     * color; the off and sequential indicator states use it.
     */
    private int accentColor = -536870913;

    /**
     * Resolved once in onCreate; the share actions fall back to a "listening to" line with the app
     * name when they have no track text.
     */
    int appNameRes = -1; // used for generating share text
    
    // Flags

    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean playlistExpandable;
    /**
     * Set as soon as bindService is called and before the connection callback arrives, so onStart
     * does not bind twice; onStop unbinds when either this or serviceBound is set.
     */
    private boolean bindPending = false;
    private boolean configChanging;
    /**
     * When true, the next service connection or playlist refresh starts track 0; both clear it
     * once handled, and onCreate resets it to false.
     */
    private boolean autoStartPending;
    /**
     * Volatile because the metadata task's error listener writes it while isNewPage reads it. It
     * holds the last stream URL whose metadata fetch failed with code -1 or -3.
     */
    volatile String  lastBadPage;
    /**
     * True only when a refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu replays the request and startRefreshAnimation clears it.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for a playlist
     * that can be expanded by the playlist manager.
     */
    private boolean needRefresh;

    /**
     * These switches gate the context menu entries and their handlers. None is reassigned in this
     * class, so every entry is enabled, and the ringtone entry still needs a phone radio.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOnToolbar = true;
    
    /**
     * Flipped by each blinker tick so the current time alternates between visible and invisible.
     */
    private boolean blinkVisible;
    
    // Menu objects
    
    private MenuItem refreshMenuItem;

    /**
     * Created on the thread that constructs the activity, so runnables posted from metadata
     * callbacks run on the UI thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    
    // Context menu parameters, kept while a permission request is pending
    
    private int pendingType = -1;
    private int pendingTrack = -1;

	// Track info dialog data items
    
   	private TrackInfoTask infoTask;
   	/**
   	 * The track whose info is being fetched. It is saved as a parcelable so a recreated activity
   	 * can resume the fetch when the progress dialog is prepared again.
   	 */
   	private AudioItem pendingItem;
   	boolean showingTrackInfo;
    
    // Display parameters
   	
   	private int displayRotation = -1;

    // Blinks the current time while playback is paused
    
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // blinkVisible flips after each tick, so successive ticks alternate the time between
            // shown and hidden. stopTimeBlink forces it visible when blinking stops.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

	// Activity data
	
	private int autoPlayTrack = -1;

	
	// Helpers and adapters

	
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Must be assigned before execute. doInBackground reads this activity's playlist and
		 * services from the worker thread.
		 */
		Audio538712 activity;
		
		/**
		 * Walks every track once and checks its cache record against disk. A record flagged cached
		 * whose file is gone loses the flag, and a DOWNLOADED record becomes cached if its file
		 * exists or drops to NONE if not. With the playback service bound, it also queues QUEUED
		 * tracks for download, turns stale PLAYING or STREAMING records into STOPPED, and copies
		 * the live state of the current track. The result tells onPostExecute whether anything
		 * changed.
		 */
		@Override
	    protected final Boolean doInBackground(Void... params) {
			// Read once into a local, so replacing the activity's playlist mid-run does not switch
			// lists inside the loop.
			Playlist playlist = activity.playlist;
			boolean placesChanged = false;

			if (playlist != null && activity.cacheService != null) {
				AudioCacheService cacheService = activity.cacheService;
				// Read once per run. With caching off, exists is false for every item, so each
				// record flagged cached is reset; for example, three cached tracks give three
				// setCached(uri, false) calls.
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean queuingEnabled = CacheSettings.isPrefetchEnabled();
				
				if (activity.service != null) {
					AudioService service = activity.service;
					// inPlace is only consulted together with insidePlaylist, so when the service
					// plays another list the empty item's comparison result has no effect.
					boolean insidePlaylist = playlist.isSameAs(service.getPlaylist());
					AudioItem currentItem = insidePlaylist? service.getCurrentItem() : AudioItem.empty();
					
					// Update playlist tracks
					int tracks = playlist.size();
					// The loop also stops on cancellation, which onStop triggers through
					// cacheTask.cancel(true).
					for (int trackIndex = 0; trackIndex < tracks && !isCancelled(); trackIndex++) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item == null) {
							continue;
						}

						String uri = item.uri;
						boolean inPlace = item.sameTrack(currentItem);

						// update cache details, then verify cache details
						if (cacheService.isAvailable(uri)) {
							CacheItem item1 = cacheService.getItem(uri);
							if (item1.cached) {
								boolean exists = cachingEnabled && activity.cachedFileExists(item1.fileName);
								if (!exists) {
									cacheService.setCached(uri, false);
									placesChanged = true;
								}
							} else if (item1.state == CacheItem.CacheState.DOWNLOADED) {
								boolean exists = cachingEnabled && activity.cachedFileExists(item1.fileName);
								if (exists) {
									cacheService.setCached(uri, true);
								} else {
									cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								placesChanged = true; 
							}

							// process download queue
							CacheItem.CacheState state = item1.state;
							// Queued tracks are handed to the download queue only when prefetch is
							// enabled, and only if they are cacheable and not live streams.
							if (queuingEnabled && state == CacheItem.CacheState.QUEUED) {
			                    if (item.isCacheable() && !item.type.isLiveStream()) {
			                        cacheService.queueDownload(item.uri);
			                    }
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!insidePlaylist || !inPlace)) {
								cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								placesChanged = true; 
							}
						}

						// Mirror the playback state of the current track
						if (insidePlaylist && inPlace) {
							CacheItem.CacheState state;
							if (service.isPlaying()) {
								if (service.isStreaming()) {
									state = CacheItem.CacheState.STREAMING;
								} else {
									state = CacheItem.CacheState.PLAYING;
								}
							} else {
								// Neither playing nor paused, for example stopped or preparing,
								// leaves the record untouched and skips the placesChanged update.
								if (!service.isPaused()) {
									continue;
								}
								state = CacheItem.CacheState.PAUSED;
							}

							cacheService.setStatus(uri, state);
							placesChanged = true; 
						} 
					}
				} else {
					// Update playlist tracks
					int tracks = playlist.size();
					for (int trackIndex = 0; trackIndex < tracks && !isCancelled(); trackIndex++) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item == null) {
							continue;
						}

						String uri = item.uri;

						// update cache details, then verify cache details
						if (cacheService.isAvailable(uri)) {
							CacheItem item1 = cacheService.getItem(uri);
							if (item1.cached) {
								boolean exists = cachingEnabled && activity.cachedFileExists(item1.fileName);
								if (!exists) {
									cacheService.setCached(uri, false);
									placesChanged = true;
								}
							} else if (item1.state == CacheItem.CacheState.DOWNLOADED) {
								boolean exists = cachingEnabled && activity.cachedFileExists(item1.fileName);
								if (exists) {
									cacheService.setCached(uri, true);
								} else {
									cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								placesChanged = true; 
							}
						}
					}
				}
			}
			
	        return new Boolean(placesChanged);
	    }

	    /**
	     * The list is redrawn only when the task was not cancelled, some record changed, and the
	     * recycler still exists.
	     */
	    @Override
	    protected final void onPostExecute(Boolean result) {
	    	if (!isCancelled() && result && activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
	    		}
	    	}
	    }

	    /**
	     * After cancel, AsyncTask calls this instead of onPostExecute, so a cancelled run never
	     * redraws the list.
	     */
	    @Override
	    protected final void onCancelled(){
	    }	
	}

	
    // Object links
    
    private ServiceConnection playlistConnection = new ServiceConnection() {
	    // Runs on each bind. It refreshes the controls, starts blinking for a paused current
	    // track, and reconciles the activity's playlist with the service's. It then runs a
	    // requested auto-play and restores the shuffle and repeat indicators from preferences.
	    @Override
	    public final void onServiceConnected(ComponentName className, IBinder binder) {
	    	// The cast expects the binder returned by the playback service to be a ServiceBinder
	    	// whose reference leads to an AudioService.
	    	service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
	        serviceBound = true;
	        
	        // We have now connected to the service.  Make sure the playback UI is up to date.
	        refreshPlayerUi();

	        // A paused current track shows a blinking time rather than a steady one.
	        if (service != null && isPlayingCurrent() && service.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                	blinker.start();
                }
	        }

	        // Couple the playlist to the service object, and reset the start index

	        if (playlist != null && service != null) {
	        	// If the service already holds a non-empty list that is the same list, the
	        	// activity adopts the service's instance, keeping its current index and playback
	        	// state. A different non-empty list is left in the service untouched. Only when
	        	// the service has no list, or an empty one, is the activity's list pushed to it.
	        	Playlist p = service.getPlaylist();
	        	if (p != null && p.size() != 0) {
	        		if (playlist.isSameAs(p)) {
	        			// Preserve intra-playlist state
	        			playlist = p;
		        		service.startIndex = 0;
		        		service.setAutoStart(false);

		        		PlaylistAdapter adapter = ((PlaylistAdapter)recycler.getAdapter()); 
		        		if (adapter != null) {
		        			adapter.setPlaylist(p);
		        		}
	        		}
	        	} else {
		        	service.setPlaylist(playlist);
	        		service.startIndex = 0;
	        		service.setAutoStart(false);
	        	}
	        	
	        	// A requested track is started only if the service is stopped, or paused on a
	        	// different list. For example, with autoPlayTrack 2 and the service paused on this
	        	// same list, nothing plays, but the request is still consumed.
	        	if (autoPlayTrack >= 0) {
	        		if (service.isStopped() || (service.isPaused() && !playlist.isSameAs(service.getPlaylist()))) {
	        			playTrackAt(autoPlayTrack);
	        		}

	        		autoPlayTrack = -1;
	        		autoStartPending = false;
	        	} else if (autoStartPending) {
	        		playTrackAt(0);

	        		autoStartPending = false;
	        	}
	        }

	        updateShuffleIndicator(getShuffleMode());
	        updateRepeatIndicator(getRepeatMode());
	    }

	    @Override
	    public final void onServiceDisconnected(ComponentName className) {
	        // Only the flag is cleared; the service field keeps its last reference.
	        serviceBound = false;
	    }
	};    
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
	    @Override
	    public final void onServiceConnected(ComponentName className, IBinder binder) {
	    	// Sets the current cache file and loads the saved one before the sync task starts, so
	    	// the task checks the loaded records. A new task is created for each connection, and
	    	// onStop cancels it.
	    	cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
	        cacheBound = true;
	        
	        cacheService.setCurrentFile("audio_cache.dat");
	        cacheService.loadIfAvailable("Audio538712_cache.dat");
	        cacheTask = new CacheSyncTask();
	        cacheTask.activity = Audio538712.this;
	        cacheTask.execute();
	    }

	    @Override
	    public final void onServiceDisconnected(ComponentName className) {
	        cacheBound  = false;
	        // The cacheService reference itself is kept; only the bound flag and cacheState are
	        // reset.
	        cacheState  = null;
	    }
	};

	
	// Privates

	
	private String getSoundTypeName(int type) {
		// Maps a RingtoneManager type to its display label. Zero marks "no match" because resource
		// ids are never zero, so any type other than ringtone, notification or alarm throws
		// IllegalArgumentException.
		int strId = 0;
		
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE :
				strId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION : 
				strId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM : 
				strId = R.string.alarm_sound;
				break;
		}
		
		if (strId == 0) {
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(strId);
	}
	
	
	/**
	 * The seek bar is looked up again on every call because onStop clears the field, and the
	 * method returns early when the layout has no seek bar. When the service plays this activity's
	 * list, the controls show live duration, position and title. Otherwise they are reset to an
	 * idle display.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		
		if (service != null && isPlayingCurrent()) {
            seekBar.setEnabled(true);
			// Duration and position are read only once the service reports the track is prepared;
			// before that the bar just sits at 0.
			if (service.isPrepared()) {
				int max = service.getDuration();
                seekBar.setMax(max);

				// The title is replaced only when no title view has been looked up, no status is
				// recorded, or the status still reads "no track", so other text already shown,
				// such as an error, stays.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(service.getNowPlayingText());
				}

				// A position of -1 from the service is shown as 0:00 with the bar at the start.
				int position = service.getCurrentPosition();
				if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
				} else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
				}
				
				max = service.getDuration();
                setTotalTime(max != -1? TimeFormatter.format(max) : "0:00");
								
				// Starts the one-second progress loop. progressUpdater keeps reposting itself only
				// while the service is playing.
				if (service.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
                seekBar.setProgress(0);
			}

            // The listener is set again on each refresh. Only user drags seek, and only when the
            // service plays this list; the time label follows the drag in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean isTracking) {
					if (isTracking && service != null) {
						if (isPlayingCurrent()) {
							service.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
			});
			
			// updatePlayPauseButtons checks isPlayingCurrent again, so the pause button appears
			// only for playback of this list.
			updatePlayPauseButtons(service.isPlaying());
		} else {
            // Idle display for no service or another list: controls reset, time steady, and rows
            // redrawn so none shows as playing.
            seekBar.setEnabled(false);

            seekBar.setProgress(0);
			updatePlayPauseButtons(false);

			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTimeBlink();
			
			// Update adapters
			
			RecyclerView.Adapter adapter = recycler.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	
	/**
	 * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
	 * service plays this list; for example, isPlaying true on another list still shows play. The
	 * buttons are looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying && isPlayingCurrent()? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying && isPlayingCurrent()? View.VISIBLE : View.GONE);
		}
	}

	
	/**
	 * statusText is stored even when the view is missing, so the title survives in saved instance
	 * state and is applied later.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (titleView == null) {
    		titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
    }

	
	/**
	 * Applies the mode to the service and the activity's list, updates the icon, and stores the
	 * enum name under REPEAT_MODE, which getRepeatMode reads back. commit writes synchronously, so
	 * a following getRepeatMode sees the new value. A null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String displayMessage) {
		if (service != null) {
			service.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("REPEAT_MODE", mode.name());
    			editor.commit();
    		}
		}

		if (displayMessage != null && displayMessage.length() > 0) {
			showToast(displayMessage);
		}
	}

	
	/**
	 * The activity's list is shuffled first. The service's list is shuffled only when there is no
	 * activity list or its order differs from the activity's, so a list instance the two share is
	 * not shuffled a second time. The mode name is stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String displayMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist p = (service != null? service.getPlaylist() : null);
		if (p != null) {
			p.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null? !p.hasSameOrder(playlist) : true)) {
				p.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("PLAYLIST_MODE", mode.name());
    			editor.commit();
    		}
		}

		if (displayMessage != null && displayMessage.length() > 0) {
			showToast(displayMessage);
		}
	}

	
	/**
	 * OFF uses the repeat icon in the inactive accent color. ONE_TRACK swaps to the repeat-one
	 * icon and ALL_TRACKS to the plain repeat icon, both in the theme color. A missing icon view
	 * makes this a no-op.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon == null) {
			return;
		}
		
		switch (mode) {
			case OFF :
	            icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK :
	            icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS :
	            icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	            icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
	            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	            break;
			default :
	            icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	
	/**
	 * SHUFFLE only recolors and keeps whatever drawable the button already has; the other modes
	 * also reset the drawable to the shuffle icon.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			switch (mode) {
				case SEQUENTIAL :
		            icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE :
		            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		            break;
				default :
		            icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}


    /**
     * The main test for whether service state belongs on this screen. It is false without a bound
     * service or a playlist, or when the service plays a different list.
     */
    private boolean isPlayingCurrent() {
        return (service != null && playlist != null && playlist.isSameAs(service.getPlaylist()));
    }

	
	/**
	 * A named preferences file for shuffle and repeat modes, separate from the activity-private
	 * preferences that store the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.norterio.mckekeleutozen.AudioActivity", Context.MODE_PRIVATE);
	}

	
	/**
	 * Enum.valueOf never returns null, so the fallback chain below runs only when no preferences
	 * object is returned; a stored name that no longer matches a constant throws instead.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;

		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (service != null) {
				mode = service.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	
	/**
	 * Same scheme as getShuffleMode: the stored REPEAT_MODE name defaults to OFF, and the playlist
	 * and service fallbacks apply only without a preferences object.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;

		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (service != null) {
				mode = service.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	
	/**
	 * Moves the list's current index, then plays only if the adapter yields an item and the
	 * service is known. The list is pushed to the service before the play intent, so the service
	 * resolves TRACK_INDEX against this list. Without an adapter or service, only the index moves.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem item = (adapter != null? adapter.getItem(index) : null);

		if (item != null && service != null) {
			service.setPlaylist(playlist);
			service.startIndex = 0;
			service.setAutoStart(false);
    		
    		Intent startIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
    		startIntent.putExtra("com.norterio.mckekeleutozen.extra.TRACK_INDEX", index);
			startService(startIntent);
	    	
			// Cleared so the next title update looks up the view again.
			titleView = null;

			if (!serviceBound) {
				// Bind first; the connection callback refreshes the player UI.
				bindPending = true;
				// The connection callback above couples the playlist and refreshes the controls,
				// so no refresh happens here.
				bindService(startIntent, playlistConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}	
	}
	
	
	/**
	 * One Toast is reused, so a new message replaces the text of one still showing instead of
	 * queueing behind it.
	 */
	private void showToast(String s) {
		if (s != null && s.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}		
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	
	/**
	 * On Android 6.0 (API 23) and later, changing system sounds requires the user-granted
	 * write-settings permission; earlier versions always return true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		    return Settings.System.canWrite(this);
		}
		return true;
	}


	/**
	 * A missing TelephonyManager counts as having phone service; only a reported PHONE_TYPE_NONE
	 * returns false.
	 */
	private boolean hasPhoneService() {
	    TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
	    return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}


	/**
	 * False without a cache service or with a null or empty name; otherwise checks the path the
	 * cache service builds for the name.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}


	/**
	 * Remembers the request before asking. OK opens the system write-settings screen for this
	 * package with request code 50, which onActivityResult handles. Cancel, back or any other
	 * button clears the pending request.
	 */
	private void requestWriteSettings(int type, int track) {
		pendingType = type;
		pendingTrack = track;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
		        switch (which) {
		            case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					    intent.setData(Uri.parse("package:com.norterio.mckekeleutozen"));
					    startActivityForResult(intent, 50);
		                break;
		            case DialogInterface.BUTTON_NEGATIVE :
		            default:
		    			pendingType = -1;
		    			pendingTrack = -1;
		    			break;
		        }
				
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				pendingType = -1;
				pendingTrack = -1;
			}
		});
	}

	
	/**
	 * False for a null URL or one equal to the last URL whose metadata fetch failed. For example,
	 * after "u1" fails with code -1, isNewPage("u1") is false and the info dialog opens without
	 * network metadata.
	 */
	private boolean isNewPage(String url) {
		return url != null && !url.equals(lastBadPage);
	}
	

	/**
	 * Hands the manager a descriptor with folder, source, modes and id through the static
	 * setCurrentPlaylist, then sends EXPAND with the track resource arrays. The manager answers
	 * with PLAYLIST_EXPANDED or ERROR, and both paths in PlaylistManagerReceiver stop the
	 * animation started here.
	 */
	private void openPlaylistManager() {
		// Ask the playlist manager to expand the playlist.
		
        Intent startIntent = new Intent("com.norterio.mckekeleutozen.Audio538712.PlaylistManager.action.EXPAND", null, 
        		getApplicationContext(), Audio538712_PlaylistManager.class);
        
        Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this);
        b.folder = "Audio538712/playlist_980010_245788_538712";
        b.source = Playlist.PlaylistSource.AUTOMATIC;
        b.shuffleMode = getShuffleMode();
		b.repeatMode = getRepeatMode();
        b.id = getClass().getName();
        
        Audio538712_PlaylistManager.setCurrentPlaylist(b.build());

        startIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio538712_track_files);
        startIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio538712_track_titles);
        startIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio538712_track_descriptions);
        startIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio538712_track_types);
        startIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME", "Audio538712_playlist.json");
        startIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIntent);

        startRefreshAnimation();
	}

	
	/**
	 * The playlist goes to the manager through the static setter before the SAVE intent, because
	 * the intent carries only the file name.
	 */
	private void savePlaylist() {
        Intent startIntent = new Intent("com.norterio.mckekeleutozen.Audio538712.PlaylistManager.action.SAVE", null, this, Audio538712_PlaylistManager.class);
        startIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME", "Audio538712_playlist.json");
        Audio538712_PlaylistManager.setCurrentPlaylist(playlist);
        startService(startIntent);
	}


	/**
	 * Pushes list to the service while keeping the service's current track selected. If the
	 * service's list is not equal to the activity's and is not the same list as list, nothing is
	 * pushed. If the service's list index still points at its current item, that index is reused.
	 * Otherwise list is searched by item and then by URI: an item found at 5 selects 5, and one
	 * not found leaves list's index unchanged. With no service list, list is pushed directly.
	 */
	private void syncPlaylistWithService(Playlist list) {
		if (service == null || list == null) {
			return;
		}

		Playlist p = service.getPlaylist();
		if (p != null) {
			Playlist.validate();
			if (!p.isEqualTo(playlist)) {
				if (!p.isSameAs(list)) {
					return;
				}

				// Keep the service's current track selected in the new playlist.
				int index = p.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(p.getItem(index), service.getCurrentItem())) {
					AudioItem item = service.getCurrentItem();
					if (item != null) {
						index = list.indexOf(item);
						if (index == -1) {
							index = list.indexOfUri(item.uri);
						}
					} else {
						index = -1;
					}
				}

				if (list.isValidIndex(index)) {
					list.setCurrentIndex(index);
				}
			}

			// The service's playback state is copied into the new list so the rows show the right
			// state.
			list.playbackState = service.getState();
		}

		service.setPlaylist(list);
		service.startIndex = 0;
	}
	
	
	/**
	 * Repeats every 1000 ms while the service plays. The loop ends when playback stops or when
	 * onStop clears seekBar, since both are checked before each update.
	 */
	private  Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (service != null && seekBar != null) {
				int progress = service.getCurrentPosition();

				if (progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				} else {
					seekBar.setProgress(progress);
					setCurrentTime("0:00");
				}

				if (service.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
    
	/**
	 * Clears the fetch state and posts the rest to the UI thread, because metadata callbacks may
	 * arrive elsewhere. It swaps the progress dialog (id 3) for the info dialog (id 2). Stream
	 * metadata adds a song line to the title and fills the status block: online state, listeners,
	 * peak, max and bitrate, one per line.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		infoTask = null;
   		pendingItem = null;

   		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
			   		// cancel progress dialog and prepare to show track info dialog
			        
			        removeDialog(3);

                    String shoutcast = "";
                    // Compared by reference with the shared empty metadata object, as well as with
                    // null; either means only the item's own title is shown.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String newLine = System.getProperty("line.separator");

                        // For example, item title "T" and song title "S" give "T", a blank line,
                        // then "S"; an empty song title leaves just "T".
                        trackInfoTitle = (metadata.getSongTitle().length() > 0? (item.title + newLine + newLine + metadata.getSongTitle()) : item.title);

                        String onlineStatus = getString(metadata.online != 0? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);

			    		shoutcast =
					   		onlineStatus + newLine +
					   		listeners + newLine + 
							peakListeners + newLine +
					   		maxListeners + newLine +
					   		getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

			    	trackInfoShoutcast = shoutcast;
			    	trackInfoArtist = "";
			    	trackInfoAlbum = "";
			    	trackInfoYear = "";
			    	trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

			    	showingTrackInfo = true;
			    	showDialog(2);
				}
			});
   		}
	}
	// Track-info methods called by Audio538712_TrackInfoCallback and Audio538712_TrackInfoFallback.
	void clearTrackInfo() { infoTask = null; pendingItem = null; }
	void refreshTrackInfoViews() { }
	/**
	 * Resets the scroll so the next info dialog opens at the top.
	 */
	void prepareTrackInfoDialog() { trackInfoScrollY = 0; }

	
	/**
	 * Without a refresh menu item the request is only recorded; onCreateOptionsMenu calls this
	 * again once the item exists, and that call expands it and clears the flag.
	 */
	private void startRefreshAnimation() {
		refreshInProgress = (refreshMenuItem == null);

		if (!refreshInProgress) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	
	/**
	 * Collapses the action view if the item exists and always drops any deferred request.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		refreshInProgress = false;
	}


	/**
	 * Builds the string "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event"; 
	}
	

	// Main event handlers

	
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Every broadcast is ignored unless the service is playing this activity's list, so
		 * another screen's playback never changes these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if (!isPlayingCurrent()) {
                // PLAYLIST DOES NOT MATCH.
				
				return;
			}
			
			// The STATE extra must name an AudioService.PlaybackState, since valueOf accepts only
			// exact constant names.
			if ("com.norterio.mckekeleutozen.broadcast.STATE_CHANGED".equals(action)) {
				// STATUS CHANGED.
				
				String s = intent.getStringExtra("com.norterio.mckekeleutozen.extra.STATE");
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
				
				switch (state) {
					// While preparing, pause is already shown and the time shows 0:00 until
					// playback starts.
					case Preparing :
						if (service != null) {
							setTrackTitle(service.getNowPlayingText());
						}

				    	updatePlayPauseButtons(true);
				    	stopTimeBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
				    	break;
					// A stopped player resets to 0:00 with the play button. The title is blanked
					// unless it already reads "no track".
					case Stopped :
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
				    	updatePlayPauseButtons(false);
				    	
				    	stopTimeBlink();

				    	if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
				    		setTrackTitle("");
				    	}
				    	break;
					// refreshPlayerUi reads the duration and position again and restarts the
					// one-second progress loop.
					case Playing :
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();

						break;
					case Paused :
				    	// Paused keeps the last position and blinks the time, so only the buttons
				    	// and the blinker change.
				    	updatePlayPauseButtons(false);
				    	
				    	if (blinker != null) {
				    		blinker.start();
				    	}
				    	break;
					default :
						break;
				}
				
				// Update adapters
				
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.norterio.mckekeleutozen.broadcast.POSITION_CHANGED".equals(action)) {
				// POSITION CHANGED.
				
				if (seekBar != null) {
					// Position broadcasts only move the bar and label; a missing extra counts as
					// 0.
					int pos = intent.getIntExtra("com.norterio.mckekeleutozen.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
				
			} else if ("com.norterio.mckekeleutozen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// NOW PLAYING TEXT CHANGED.
				
				String s = intent.getStringExtra("com.norterio.mckekeleutozen.extra.NOW_PLAYING_TEXT");

				// Empty text shows "no track". Text arriving while the service is stopped and a
				// real title is shown blanks the title instead.
				if (s == null || s.length() == 0) {
					s = getString(R.string.no_track);
				} else if (service != null && service.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					s = "";
				}

				setTrackTitle(s);

			} else if ("com.norterio.mckekeleutozen.broadcast.TRACK_CHANGED".equals(action)) {
				// NEW TRACK: nothing to do.
			    
			} else if ("com.norterio.mckekeleutozen.broadcast.ERROR".equals(action)) {
				// ERROR.
				
				String s = intent.getStringExtra("com.norterio.mckekeleutozen.extra.ERROR_MESSAGE");

				// A null message leaves the title as it is.
				if (s != null) {
        			setTrackTitle(s);
				}
			}
		}
		
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Handles the playlist manager's replies to load, expand and save requests.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			// A successful load adopts the manager's list with the stored modes and syncs it into
			// the service. It then redraws the list and indicators, saves, refreshes the controls
			// and resumes blinking if paused.
			if ("com.norterio.mckekeleutozen.Audio538712.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// PLAYLIST LOADED
				
                boolean autostart = (service != null && (service.getPlaylist() == null || service.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // autostart was computed against the previous playlist, before this replacement,
                // so it reflects whether the service held no list or the one this activity showed.
                Playlist p = Audio538712_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();

                    // Update player UI and animation
                    
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saved back through the manager right after loading, since savePlaylist hands
                    // over the current list.
                    savePlaylist();

                    if (autostart) {
                    	service.setPlaylist(playlist);
                    	service.startIndex = 0;
                    }

                    refreshPlayerUi();

                    if (service != null && isPlayingCurrent() && service.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                        	blinker.start();
                        }
                    }
                }
			} else if ("com.norterio.mckekeleutozen.Audio538712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// PLAYLIST NOT LOADED
				
				openPlaylistManager();
			} else if ("com.norterio.mckekeleutozen.Audio538712.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// PLAYLIST EXPANDED
				
                boolean autostart = (service != null && (service.getPlaylist() == null || service.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // Same adoption as after a load, but without saving here, since the expand request
                // asked the manager to save after expanding. The animation stops even if no list
                // came back.
                Playlist p = Audio538712_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();

                    // Update player UI
                    
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (autostart) {
                    	service.setPlaylist(playlist);
                    	service.startIndex = 0;
                    }
                }
				
				stopRefreshAnimation();
			} else if ("com.norterio.mckekeleutozen.Audio538712.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// PLAYLIST SAVED: nothing to do.
				
			} else if ("com.norterio.mckekeleutozen.Audio538712.PlaylistManager.broadcast.ERROR".equals(action)) {
				// ERROR
				
				String extraString = intent.getStringExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.STATUS");
				// Only an expand error stops the refresh animation; load and save errors are
				// ignored.
				if (extraString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(extraString);
					
					switch (status) {
						case ERROR_SAVING :
						case ERROR_LOADING :
							break;
						case ERROR_EXPANDING :
							stopRefreshAnimation();
							break;
						default :
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
		
	}


	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if ("com.norterio.mckekeleutozen.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// RINGTONE SET
				
			} else if ("com.norterio.mckekeleutozen.SetRingtoneService.ERROR".equals(action)) {
				// ERROR
				
			}
		}
	}


	// Activity overrides
	

	@Override
	protected void onUserLeaveHint() {
	}

	
	/**
	 * Request 50 comes from requestWriteSettings. The permission is checked directly rather than
	 * through resultCode; if granted, the stored sound request runs, otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrack != -1) {
                    setTrackAsSound(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Saves the list position and playback state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();

		configChanging = false;
	}
	
	
	/**
	 * Stores the first fully visible row, with -1 (no such row) saved as 0, in the activity's own
	 * preferences; refreshPlaylistView scrolls back to it.
	 */
	private void savePlaylistState() {
		if (layoutManager == null) {
			return;
		}

		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (position == -1) {
			position = 0;
		}
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
	    		editor.putInt("listIndex", position);
	    		
	    		if (playlist != null) {
		    		// The playback state and current index are stored only when a playlist exists.
		    		editor.putString("playerState", playlist.playbackState.name());
		    		editor.putInt("currentTrack", playlist.getCurrentIndex());
	    		}
	    		editor.commit();
    		}
		}
	}


	@Override
    protected void onRestart() {
        super.onRestart();

	   	// Ads resume on restart only for expandable playlists.
	   	if (playlistExpandable) {
	   		AdManager.resume();
	   	}
   	}
	
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag.
		configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
	}
	

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	
	/**
	 * Saves the track info fields and menu flags, and the pending item if a fetch is running. The
	 * live scroll offset is read only while the info dialog is showing, so onCreate can restore
	 * both dialogs.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
	    // Save the activity state
		
		outState.putString("LastBad7Html", lastBadPage);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	
	/**
	 * Binds to the playback service unless bound or already binding, and binds the cache service.
	 * It registers the three local receivers and then refreshes the controls; the connection
	 * callbacks refresh again once the services arrive.
	 */
	@Override
	protected void onStart() {
	    super.onStart();

	    playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;

            Intent startIntent = new Intent("com.norterio.mckekeleutozen.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.norterio.mckekeleutozen.extra.PLAYER_TYPE", 0);
            
    		bindService(startIntent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind is retried on the next
            // onStart.
            cacheBound = bindService(new Intent("com.norterio.mckekeleutozen.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norterio.mckekeleutozen.broadcast.STATE_CHANGED");
			filter.addAction("com.norterio.mckekeleutozen.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.norterio.mckekeleutozen.broadcast.POSITION_CHANGED");
			filter.addAction("com.norterio.mckekeleutozen.broadcast.TRACK_CHANGED");
			filter.addAction("com.norterio.mckekeleutozen.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norterio.mckekeleutozen.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.norterio.mckekeleutozen.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norterio.mckekeleutozen.Audio538712.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.norterio.mckekeleutozen.Audio538712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.norterio.mckekeleutozen.Audio538712.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.norterio.mckekeleutozen.Audio538712.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.norterio.mckekeleutozen.Audio538712.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

        refreshPlayerUi();
	}

	
	/**
	 * Saves an expandable list unless the manager is already saving it, and cancels the cache
	 * sync. It unbinds both services, unregisters all receivers and drops cached views so the next
	 * start looks them up again. Unbinding also covers a bind still pending, since the same
	 * connection object was passed to bindService.
	 */
	@Override
	protected void onStop() {
	    super.onStop();
	   
	    if (playlistExpandable && !Audio538712_PlaylistManager.isSaving(this)) {
	        savePlaylist();
	    }

	    if (cacheTask != null) {
	    	cacheTask.cancel(true);
	    	cacheTask = null;
	    }

	    if (serviceBound || bindPending) {
	    	unbindService(playlistConnection);

		    serviceBound = false;
	        bindPending = false;
	    }
	    if (cacheBound) {
	    	unbindService(cacheConnection);
	    	cacheBound = false;
	    }

	    if (audioServiceReceiver != null) {
	    	localBroadcastManager.unregisterReceiver(audioServiceReceiver);
	    	audioServiceReceiver = null;
	    }

	    if (ringtoneReceiver != null) {
	    	localBroadcastManager.unregisterReceiver(ringtoneReceiver);
	    	ringtoneReceiver = null;
	    }

	    if (playlistReceiver != null) {
	    	localBroadcastManager.unregisterReceiver(playlistReceiver);
	    	playlistReceiver = null;
	    }

	    titleView = null;
	    seekBar = null;

	    stopRefreshAnimation();
	}

	
	/**
	 * Cancels any metadata fetch so its callback cannot open a dialog after the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
   		pendingItem = null;
        
	    service = null;

	    super.onDestroy();
	}


    @Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Audio538712_activity_title);
    }
    

    @Override
    protected String getActivityTypeForAnalytics() {
		return "Audio";
	}


	/**
	 * Dialog 2 shows track info. Its inflated view is kept in trackInfoView so onPrepareDialog and
	 * onSaveInstanceState can reach it, and OK or cancel clears showingTrackInfo. Dialog 3 is an
	 * indeterminate progress dialog whose cancel stops the fetch.
	 */
	@Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
	    switch (id) {
	    case 2 :
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				return builder.create();
	    case 3 :
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Only a running fetch is cancelled and the dialog removed; if the task
					// already finished, showTrackInfo handles the removal itself.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
				   		pendingItem = null;
				   		
				   		removeDialog(3);
					}
				}
			});
			return pd;
	    default:
	    	return super.onCreateDialog(id);
    	}	
    }

    
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}


    @Override
    protected boolean isParentReachable() {
        // Parent navigation is offered only when the theme matches "material".
        return navHelper.matchesTheme(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled() {
    	return true;
    }
    

    @Override
    protected boolean isDetailActivity() {
        return false;
    }


	@Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int primaryColor) {
        // A toolbar color of -1 leaves the controls background alone; the theme colors are applied
        // either way.
        if (toolbarColor != -1) {
        	this.toolbarColor = toolbarColor;
        	
        	LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
        	if (controls != null) {
        		controls.setBackgroundColor(this.toolbarColor);
        	}
        }

        applyThemeColors(primaryColor);
    }


	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}


	/**
	 * Next and previous go through the service only when it plays this list. Otherwise they just
	 * move the playlist's own index and redraw the rows, and with no playlist they show an error.
	 */
	@Override
  	public void onClick(View v) {
  	    if (v == null) {
  	    	return;
  	    }
  	    
  	    switch (v.getId()) {
	  	    case R.id.next :
	  	    	if (isPlayingCurrent()) {
	  	    		startService(new Intent(service.getNextAction(), null, this, service.getClass()));
	  	    	} else if (playlist != null) {
	  	    		playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
	  	    	} else {
	    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	  	    	}
	  	    	break;
	  	    case R.id.prev :
	  	    	if (isPlayingCurrent()) {
	  	    		startService(new Intent(service.getPreviousAction(), null, this, service.getClass()));
	  	    	} else if (playlist != null) {
	  	    		playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
	  	    	} else {
	    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	  	    	}
	  	    	break;
  	    	case R.id.play :
  	    		// Pushes this list to the service and plays its current index, or index 0 if there
  	    		// is no list.
  	    		if (service != null) {
	        		service.setPlaylist(playlist);
	   	    		service.startIndex = 0;

	   	    		Intent startIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
   	    			startIntent.putExtra("com.norterio.mckekeleutozen.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
   	    			startIntent.putExtra("com.norterio.mckekeleutozen.extra.PLAYER_TYPE", 0);
   	    			startService(startIntent);

	  	    		getEventName();
	  	    		getActivityTitleForAnalytics();
  	    		}
  	    		break;
  	    	case R.id.pause :
  	    		if (service != null) {
   	    			Intent startIntent = new Intent(service.getPauseAction(), null, this, service.getClass());
   	    			startService(startIntent);
  	    		}
  	    		break;
  	    	case R.id.stop :
  	    		if (service != null) {
   	    			Intent startIntent = new Intent(service.getStopAction(), null, this, service.getClass());
   	    			startService(startIntent);
  	    		}
  	    		break;
	  	    case R.id.indicator_shuffle :
				// Toggles between sequential and shuffle based on the stored mode, not the list's
				// field.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
		    		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
	  	    	break;
	  	    case R.id.indicator_repeat :
	  	        // cycle through repeat modes, and indicate the current 
	  	        // repeat mode with a text box onscreen

				Playlist.RepeatMode repeat = getRepeatMode();
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				switch (repeat) {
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
				}

	  	    	break;
	  	}
  	}

  	
  	/**
  	 * Refreshes a recycled dialog each time it is shown. For dialog 2 it fills the title and, for
  	 * each of artist, album, year, stream status and description, shows heading, line and text
  	 * only when the text is non-empty. For dialog 3 it starts the fetch for pendingItem.
  	 */
  	@Override
  	protected void onPrepareDialog(int id, Dialog dialog) {
  		super.onPrepareDialog(id, dialog);
  		
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				// Update dialog
				
				TextView textView;
				View view;
				
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or missing title shows a fixed "no title" string instead.
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				view = (View) trackInfoView.findViewById(R.id.artist_heading);
				View viewShadow = (View) trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (viewShadow != null) {
						viewShadow.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (viewShadow != null) {
						viewShadow.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				view = (View) trackInfoView.findViewById(R.id.album_heading);
				viewShadow = (View) trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (viewShadow != null) {
						viewShadow.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (viewShadow != null) {
						viewShadow.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				view = (View) trackInfoView.findViewById(R.id.year_heading);
				viewShadow = (View) trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (viewShadow != null) {
						viewShadow.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (viewShadow != null) {
						viewShadow.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				view = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
				viewShadow = (View) trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (viewShadow != null) {
						viewShadow.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (viewShadow != null) {
						viewShadow.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				view = (View) trackInfoView.findViewById(R.id.description_heading);
				viewShadow = (View) trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (viewShadow != null) {
						viewShadow.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
				    	// The scroll is posted so it runs after the newly set text is laid out;
				    	// trackInfoScrollY is 0 for a new dialog and the saved offset after
				    	// recreation.
				    	final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
					        // re-scroll to saved position
					        
					        scrollView.post(new Runnable() {
					            @Override 
					            public void run() { 
					            	scrollView.scrollTo(0, trackInfoScrollY); 
					            }
					        });
						}
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (viewShadow != null) {
						viewShadow.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Live streams fetch network metadata unless their URL failed before. Bundled assets
			// are opened relative to the playlist folder, and other tracks are read by URI; each
			// of these keeps the task in infoTask.
			if (pendingItem != null) {
				final AudioItem item = pendingItem;

				MetadataLoadTask.AudioListener listener = new MetadataLoadTask.AudioListener() {
	   				@Override
					public void onMetadataLoaded(TrackMetadata metadata) {
						showTrackInfo(item, metadata);
					}
					// Only error codes -1 and -3 mark the URL, so later requests skip the network
					// for it; other errors leave it eligible.
					@Override public void onError(String url, int code) { if (code == -1 || code == -3) lastBadPage = url; }
	    		};
				
				if (item.type.isLiveStream()) {
                    if (isNewPage(item.uri)) {
	                    pendingItem = item;
	    		    	MetadataLoadTask task = new MetadataLoadTask(listener);
	    		    	infoTask = task;
	    		    	task.execute(item.uri);
                    } else {
                    	showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
	                pendingItem = item;
	    	    	
	                if (item.isAsset()) {
	    		    	AssetMetadataTask task = new AssetMetadataTask(new Audio538712_TrackInfoCallback(this, item));
	    		    	infoTask = task;

	    		    	try {
	                        // The asset path is the URI under the playlist folder when one is set;
	                        // for example, folder "F" and URI "a.mp3" give "F/a.mp3".
	                        String url = item.uri, path = url;

	                        String folder = playlist != null ? playlist.folder : null;
	                        if (folder != null && !"".equals(folder)) {
	                            path = folder + "/" + url;
	                        }

	                    	// An asset that cannot be opened clears the fetch state and closes the
	                    	// progress dialog through the handler.
	                    	AssetFileDescriptor afd = getAssets().openFd(path);
	                    	task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();

					   		infoTask = null;
					   		pendingItem = null;
							
			                if (handler != null) {
	                			handler.post(new Runnable() {
	                				@Override
									public void run() {
					                    removeDialog(3);
	                				}
	                			});
			            	}
						}
	                } else {
	    		    	FileMetadataTask task = new FileMetadataTask(new Audio538712_TrackInfoCallback(this, item));
	    		    	infoTask = task;
	                    task.execute(item.uri);
	                }
   				}
			} else {
                // With nothing to fetch, such as after a recreation whose fetch had finished, the
                // progress dialog is simply closed.
                if (handler != null) {
                	handler.post(new Runnable() {
        				@Override
						public void run() {
                            removeDialog(3);
        				}
        			});
                }
			}
		}
	}
  	
  	private void stopTimeBlink() {
	    // Does nothing until the time view has been looked up. The view is left visible, not
	    // hidden mid-blink.
	    if (blinker != null && currentTimeView != null) {
	    	blinker.stop();
	    	currentTimeView.setVisibility(View.VISIBLE);
	    }
	}

	/**
	 * Inflates the player controls, wires their clicks and sets up the list. It then restores the
	 * track info, status text and menu flags from saved state. Finally it either asks the playlist
	 * manager to load the playlist or builds it from resources, then applies volume, ad and theme
	 * setup.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio538712_activity_title);
	    
	    // Create playback controls
	    
	    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
	    	// NO_ID keeps the stub's id on the inflated layout, so the controls remain reachable
	    	// as music_controls.
	    	stub.setInflatedId(View.NO_ID);
	    	android.view.View view = stub.inflate();
	    	if (view == null) {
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

        recycler = (RecyclerView)findViewById(R.id.recycler);
	    recycler.setHasFixedSize(true);

	    layoutManager = new LinearLayoutManager(this);
	    recycler.setLayoutManager(layoutManager);

	    // Save a reference to the app name to populate share-this-song prompts
        
	    if (appNameRes == -1) {
	    	appNameRes = AppInfo.getNameResId(this);
	    }

        // Restore the previous state
        
        boolean trackInfo = false;
        
        if (savedInstanceState != null) {
	   		trackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	   		showingTrackInfo = trackInfo;

	    	lastBadPage = savedInstanceState.getString("LastBad7Html");
           	pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
           	// A fetch that was still running counts as track info, so the playlist load below must
           	// not accept an aged copy.
           	trackInfo |= (pendingItem != null); 
           	
           	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
           	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
           	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
           	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
           	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
           	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
	   		refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	   		needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
	   		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent i = getIntent();
        if (i != null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
        }
        
        autoStartPending = false;
        
        // When the manager is already loading, for example after recreation, this waits for its
        // broadcast instead of starting another load. Expandability is then recomputed only on a
        // fresh start.
        if (!Audio538712_PlaylistManager.isLoading(this)) {
	        playlistExpandable = Playlist.isExpandable(this, R.array.Audio538712_track_types, R.array.Audio538712_track_files);
	        if (playlistExpandable) {
	        	// An expandable playlist keeps the refresh menu item.
	        	needRefresh = true;
	        	
	            // Load the playlist from file; a fresh start accepts a copy up to a day old
	        	long maxAge = (showingTrackInfo || trackInfo? 0L : 86400000L);

	            // maxAge is 0 instead of a day's worth of milliseconds when track info is showing
	            // or being fetched. The manager replies with PLAYLIST_LOADED, or
	            // PLAYLIST_NOT_LOADED, which starts an expand.
	            Intent startIntent = new Intent("com.norterio.mckekeleutozen.Audio538712.PlaylistManager.action.LOAD", null, this, Audio538712_PlaylistManager.class);
	            startIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME", "Audio538712_playlist.json");
	            startIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
	            startService(startIntent);
	        } else {
	        	// Build the playlist from resources
	        	Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this);
	            b.folder = "Audio538712/playlist_980010_245788_538712";
				// A playlist that cannot be expanded is built synchronously from the track
				// resource arrays and shown at once.
				b = b.addTracks(this, R.array.Audio538712_track_files, R.array.Audio538712_track_titles, 
		            		R.array.Audio538712_track_descriptions, R.array.Audio538712_track_types);
				
		        b.source = Playlist.PlaylistSource.AUTOMATIC;
		        b.shuffleMode = getShuffleMode();
				b.repeatMode = getRepeatMode();
		        b.id = getClass().getName();
				playlist = b.build();

				refreshPlaylistView();
	        }
        } else {
	        if (savedInstanceState == null) {
		        playlistExpandable = Playlist.isExpandable(this, R.array.Audio538712_track_types, R.array.Audio538712_track_files);
	        	needRefresh = playlistExpandable;
	        }
	        
	        // A running expand from before recreation resumes its refresh animation.
	        if (Audio538712_PlaylistManager.isExpanding(this)) {
	        	startRefreshAnimation();
	        }
        }

		// Set proper control for adjusting volume while playlist is active

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
	    findViewById(R.id.contentAdLayout);
	    
	    AdManager.load();

	    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null) {
	    	displayRotation = display.getRotation(); 
	    }

        applyThemeColors(-1);
	}

	
	/**
	 * Creates the adapter on first use or swaps its playlist later, then scrolls to the saved row.
	 * Afterwards it runs a requested auto-play or pending auto-start, each only if the service is
	 * stopped or paused on another list. With no pending start it returns before clearing
	 * autoStartPending.
	 */
	private void refreshPlaylistView() {
		if (recycler == null) {
			return;
		}
		
        if (recycler.getAdapter() == null) {
	        // Create an adapter and supply the data to be displayed.
            
		    PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio538712);
            
    	    recycler.setAdapter(adapter);
        } else {
        	PlaylistAdapter adapter = ((PlaylistAdapter)recycler.getAdapter());
        	if (adapter != null) {
            	adapter.setPlaylist(playlist);
        	}
        }
        
        // Restore the old scroll position
        
	    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	    if (prefs != null) {
			int selectedIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(selectedIndex);
			}
	    }

        // Start the requested track if auto-start was initiated
        
	    if (playlist != null && service != null) {
    		if (autoPlayTrack >= 0) {
        		boolean sameList = playlist.isSameAs(service.getPlaylist());
        		if (service.isStopped() || (service.isPaused() && !sameList)) {
	        		playTrackAt(autoPlayTrack);
        		}

        		autoPlayTrack = -1;
    		} else {
    			if (!autoStartPending) {
    				return;
    			}

        		boolean sameList = playlist.isSameAs(service.getPlaylist());
        		if (service.isStopped() || (service.isPaused() && !sameList)) {
    				playTrackAt(0);
    			}
    		}

    		autoStartPending = false;
		}
	}
	
	
	/**
	 * A hint of -1 takes the theme color from the toolbar theme's primary text color; any other
	 * hint is used directly. The accent is the theme's inactive variant of that color. Play,
	 * pause, prev, next and the time and title text use the theme color, while the shuffle and
	 * repeat indicators use the accent.
	 */
	private void applyThemeColors(int colorHint) {
		if (colorHint == -1) {
	        int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
	        if (themeRes != 0) {
				int hint = ThemeUtils.getPrimaryTextColor(ThemeUtils.loadTheme(this, themeRes));
				
				themeColor = hint;
	    	}
		} else {
			themeColor = colorHint;
		}
		
		accentColor = themeColor;
        int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
			accentColor = ThemeUtils.getInactiveColor(ThemeUtils.loadTheme(this, themeRes), themeColor);
    	}

		// Theme all other controls as needed
		
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
        	play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        play = (ImageView) findViewById(R.id.pause);
        if (play != null) {
        	play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
        	text.setTextColor(themeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
        	text.setTextColor(themeColor);
        }

        play = (ImageView) findViewById(R.id.prev);
        if (play != null) {
        	play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        play = (ImageView) findViewById(R.id.next);
        if (play != null) {
        	play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        play = (ImageView) findViewById(R.id.indicator_shuffle);
        if (play != null) {
        	play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        play = (ImageView) findViewById(R.id.indicator_repeat);
        if (play != null) {
        	play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
        	text.setTextColor(themeColor);
        }
	}
	
	
	@Override
  	public final void onItemClick(final int index) {
		// Negative indexes are ignored.
		if (index < 0) {
			return;
		}
		
		playTrackAt(index);
		
		getEventName();
		getActivityTitleForAnalytics();
  	}


	/**
	 * The item id carries the track index and the group id the action (1 ringtone, 2 notification,
	 * 3 alarm, 4 share, 6 info), which onContextItemSelected decodes. Track info is offered only
	 * when the row has an item, and the ringtone entry only when the device has phone service.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		
		AudioItem item = playlist.getItem(index);
		
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
        	menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
		
		if (ringtoneEnabled && hasPhoneService()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);		
		}
	}

	
	@SuppressWarnings("deprecation")
	@Override
  	public boolean onContextItemSelected(MenuItem menuItem) {
  		// The track index is carried over in the id.
  		
  		int index = menuItem.getItemId();
  		// An id of -1 means no track index, so the base class handles the item.
  		if (index == -1) {
  			return super.onContextItemSelected(menuItem);
  		}

  		switch (menuItem.getGroupId()) {
	  		// Groups 1 to 3 set the track as a system sound. Without write-settings access the
	  		// request is parked behind a settings dialog, and onActivityResult resumes it.
	  		case 1 :
	  			if (ringtoneEnabled) {
  					if (canWriteSettings()) {
		  				setTrackAsSound(1, index);
  					} else {
		  				requestWriteSettings(1, index);
  					}
	  			}
	  			return true;
	  		case 2 :
	  			if (notificationEnabled) {
  					if (canWriteSettings()) {
		  				setTrackAsSound(2, index);
  					} else {
		  				requestWriteSettings(2, index);
  					}
	  			}
	  			return true;
	  		case 3 :
	  			if (alarmEnabled) {
  					if (canWriteSettings()) {
		  				setTrackAsSound(3, index);
  					} else {
		  				requestWriteSettings(3, index);
  					}
	  			}
	  			return true;
	  		case 4 :
	  			if (shareEnabled) {
					Intent i = null;

					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String shareText = buildShareText(item);
							// If the built text is empty, the share falls back to a "listening to"
							// line with the app name.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppInfo.getName(this, appNameRes));
							}

							i = new Intent(android.content.Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (i != null) {
						startActivity(i);
					}
	  			}
	  			return true;
	  		case 6 :
	  			if (playlist != null) {
		  			AudioItem item = playlist.getItem(index);
		  			if (item != null) {
		  				// The progress dialog (id 3) starts the fetch in onPrepareDialog using
		  				// this pending item.
		  				pendingItem = item;
		  				showDialog(3);
		  			}
	  			}
	  			return true;
	  		// Downloads a cacheable, non-stream track and plays it when done. The cache service is
	  		// given a PendingIntent that starts playback at this index, with the playlist id,
	  		// manager prefix, title and a PendingIntent to reload the playlist file. Each
	  		// PendingIntent gets its own request code so it is not matched to an earlier one with
	  		// an equal intent.
	  		case 11 :
	  			if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
    					// Download through the cache service, then play the file once done.

	                    int completion = RequestCodes.next();

			  			Playlist playlist = this.playlist;
		    			String trackTitle = audioItem.title;

			  			Intent launcher = new Intent("com.norterio.mckekeleutozen.audio.action.PLAY", null, this, AudioService.class);

	                    launcher.putExtra("com.norterio.mckekeleutozen.extra.TRACK_INDEX", index);
	                    launcher.putExtra("com.norterio.mckekeleutozen.extra.PLAYER_TYPE", 0);

    	                if (playlist != null) {
    	                	launcher.putExtra("com.norterio.mckekeleutozen.extra.PLAYLIST_ID", playlist.id);
    	                }
    	                launcher.putExtra("com.norterio.mckekeleutozen.extra.PLAYLIST_MANAGER_PREFIX", Audio538712_PlaylistManager.getActionPrefix());

		    			if (trackTitle != null && !trackTitle.isEmpty()) {
		    				launcher.putExtra("com.norterio.mckekeleutozen.extra.TITLE", trackTitle);
		    			}

		    			Intent loadIntent = Audio538712_PlaylistManager.createLoadIntent(this, "Audio538712_playlist.json");
		    			launcher.putExtra("com.norterio.mckekeleutozen.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

		    			PendingIntent pending = PendingIntent.getService(this, completion, launcher, 0);
	
		    			// Without a PendingIntent the download is not started and an error is
		    			// shown.
		    			if (pending == null) {
		    				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
		    				return true;
		    			}

	    				if (cacheService != null) {
	    					// With a bound cache service the download is requested directly;
	    					// otherwise the same request goes to the cache service as a DOWNLOAD
	    					// intent carrying the autoplay PendingIntent.
	    					cacheService.download(audioItem.uri, false, true, pending);
	    				} else {
				    		Intent loader = new Intent("com.norterio.mckekeleutozen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			        		
			                loader.putExtra("com.norterio.mckekeleutozen.extra.FROM_URI", audioItem.uri);
			                loader.putExtra("com.norterio.mckekeleutozen.extra.AUTOPLAY", true);
			                loader.putExtra("com.norterio.mckekeleutozen.extra.AUTOPLAY_INTENT", pending);
		    				startService(loader);
	    				}

	    				getEventName();
	    				getActivityTitleForAnalytics();
		  			}
	  			}
	  			return true;
	  		// Queues a cacheable, non-stream track, directly or through a DOWNLOAD intent without
	  		// autoplay.
	  		case 12 :
	  			if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.queueDownload(audioItem.uri);
						} else {
				    		Intent loader = new Intent("com.norterio.mckekeleutozen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			        		
			                loader.putExtra("com.norterio.mckekeleutozen.extra.FROM_URI", audioItem.uri);
			                loader.putExtra("com.norterio.mckekeleutozen.extra.AUTOPLAY", false);
		    				startService(loader);
						}
		  			}
	  			}
	  			return true;
	  		case 13 :
	  			if (playlist != null && cacheService != null) {
		  			AudioItem audioItem = playlist.getItem(index);
		  			if (audioItem != null) {
		  				cacheService.cancelDownload(audioItem.uri);
		  			}
	  			}
	  			return true;
	  		case 14 :
	  		case 15 :
            	playTrackAt(index);
            	getEventName();
            	getActivityTitleForAnalytics();
            	return true;
	  		// Pause and stop act only on the track that is current in the list the service is
	  		// playing; for any other row they do nothing but still report the item handled.
	  		case 16 :
	  			if (service != null && playlist != null) {
	  				boolean activePlaylist = playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(index);
	  				if (activePlaylist) {
	  					service.startIndex = 0;
	  	   	    		service.setAutoStart(false);
	  	   	    		
		   	    		Intent startIntent = new Intent(service.getPauseAction(), null, this, service.getClass());
		   	    		startService(startIntent);
	  				}
	  			}
            	return true;
	  		case 17 :
	  			if (service != null && playlist != null) {
	  				boolean activePlaylist = playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(index);
	  				if (activePlaylist) {
	  					service.startIndex = 0;
	  	   	    		service.setAutoStart(false);
	  	   	    		
		   	    		Intent startIntent = new Intent(service.getStopAction(), null, this, service.getClass());
		   	    		startService(startIntent);
	  				}
	  			}
            	return true;
	  		// Restarts progress at 0. For the active track it also seeks the player; for other
	  		// rows it only resets the progress the cache service stores. The list is redrawn when
	  		// either happens.
	  		case 18 :
	  			if (service != null && playlist != null) {
	  				boolean updateDisplay = false;

   	    			boolean activePlaylist = playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(index);
   	    			if (activePlaylist) {
	  					service.startIndex = 0;
	  	   	    		service.setAutoStart(false);
	  	   	    		
			   	    	service.seekTo(0);
			   	    	if (cacheService != null) {
			   	    		cacheService.updateProgress(playlist.getUri(index), 0);
			   	    	}
                        updateDisplay = true;
   	    			} else if (cacheService != null) {
                    	cacheService.updateProgress(playlist.getUri(index), 0);
                    	updateDisplay = true;
                    }

                    if (updateDisplay) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
    	            }
	  			}
            	return true;
	  		// Deletes the cached file directly or through a DELETE intent to the cache service.
	  		case 19 :
	  			if (playlist != null) {
		  			AudioItem audioItem = playlist.getItem(index);
		  			if (audioItem != null) {
			  			if (cacheService != null) {
			  				cacheService.deleteFile(audioItem.uri);
			  			} else {
				    		Intent deleter = new Intent("com.norterio.mckekeleutozen.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			        		
			                deleter.putExtra("com.norterio.mckekeleutozen.extra.FROM_URI", audioItem.uri);
		    				startService(deleter);
			  			}
		  			}
	  			}
	  			return true;
	  		default :
	  			return super.onContextItemSelected(menuItem);
  		}
    }

	
	/**
	 * Starts from the title and adds artist, album and year in parentheses when present, then
	 * appends the URI for remote items. For example, title "Song", artist "A" and album "B" give
	 * "Song (A, B)". Without a title, only the URI is used. The result is wrapped in the
	 * "listening to" string.
	 */
	private String buildShareText(AudioItem item) {
		String shareText = "";
		
		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				// default to basic song title, and add details where possible
				
				shareText = title;
				if (hasArtist || hasAlbum || hasYear) {
					shareText += " (";
					if (hasArtist) {
						shareText += artist;
						if (hasAlbum) {
							shareText += ", " + album;
						}
						if (hasYear) {
							shareText += ", " + year;
						}
					} else if (hasAlbum) {
						shareText += album;
						if (hasYear) {
							shareText += ", " + year;
						}
					} else if (hasYear) {
						shareText += year;
					}
					shareText += ")";
				}
	
				if (item.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					
					shareText += item.uri;
				}
			} else {
            	String uri = item.uri;
            	
            	if (uri != null && uri.length() > 0) {
            		shareText = item.uri;
            	}
			}
		}
		
		return getString(R.string.listening_to, shareText);
	}


	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
  	public boolean onPrepareOptionsMenu(Menu m) {
  		MenuItem menuItem;
  		SubMenu menu;
  		
  		menuItem = m.findItem(R.id.shuffle_mode); 
  		if (menuItem != null) {
  			menu = menuItem.getSubMenu();
  			if (menu != null) {
  	            menuItem = menu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
  	            if (menuItem != null) {
  	  	            menuItem.setChecked(true);
  	            }
  			}
        }

  		menuItem = m.findItem(R.id.repeat_mode); 
  		if (menuItem != null) {
  			menu = menuItem.getSubMenu();
  			if (menu != null) {
  				// highlight current repeat mode
  				
  				int id = R.id.repeat_mode_off;
  				Playlist.RepeatMode mode = getRepeatMode();
  				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
  				}
  				
  	  			menuItem = menu.findItem(id);
  	  			if (menuItem != null) {
  	  	            menuItem.setChecked(true);
  	  			}
  			}
        }
            	 
 		return super.onPrepareOptionsMenu(m);
	}


	/**
	 * Shuffle entries report themselves unhandled after applying the mode, so the base class also
	 * receives them. Repeat entries apply only when a playlist exists.
	 */
	@Override
  	public boolean onOptionsItemSelected(MenuItem item) {
  	   	boolean isHandled = true;
  	
  	   	switch (item.getItemId()) {
  	   		case R.id.goto_current_track : {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	            break;
  	   		}
            // The list position is saved before the expand request, so the redraw after
            // PLAYLIST_EXPANDED scrolls back to it.
            case R.id.refresh: {
                savePlaylistState();
                openPlaylistManager();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
	        case R.id.shuffle_mode_off : {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				isHandled = false;
	            break;
  	   		}
  	   		case R.id.shuffle_mode_on : {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				isHandled = false;
	            break;
  	   		}
	        case R.id.repeat_mode_off : {
	        	if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
	        	} else {
	        		isHandled = false;
	        	}
	            break;
  	   		}
	        case R.id.repeat_mode_single : {
	        	if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
	        	} else {
	        		isHandled = false;
	        	}
	            break;
  	   		}
	        case R.id.repeat_mode_all : {
	        	if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
	        	} else {
	        		isHandled = false;
	        	}
	            break;
  	   		}
	        case R.id.stop : {
	        	if (service != null) {
	   			 	startService(new Intent(service.getStopAction(), null, this, service.getClass()));
	        	}
	            break;
  	   		}
	        case R.id.share : {
	        	String text = "";

	        	// With a prepared track the text comes from the service's now-playing text, unless
	        	// that is "no track", plus the URI for remote items. Otherwise it is built from
	        	// the playlist's current item.
	        	if (service != null && service.isPrepared()) {
	        		String title = service.getNowPlayingText();
	        		
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}    
					
					AudioItem item1 = service.getCurrentItem();
	    			if (item1 != null && item1.isRemote()) {
	    				if (text.length() > 0) {
	    					text += " ";
	    				}
	    				text += item1.uri;  			
	    			}
	        	} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildShareText(playlist.getCurrentItem());
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppInfo.getName(this, appNameRes));
				}

				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(i);
	            break;
  	   		}
			default: isHandled = false;
  	   	}
	
	  	return (isHandled) ? true : super.onOptionsItemSelected(item);
	}


	@Override
  	public boolean onCreateOptionsMenu(Menu menu) {
  		MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

  		if (shareOnToolbar) {
			MenuItem item = menu.findItem(R.id.share);
      		if (item != null) {
      			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
  				if (item != null) {
  					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
  					item.setIcon(R.drawable.ic_share_black_24dp);
  				}
  			}
		} else {
      		menu.removeItem(R.id.share);
		}
  		
	   	// The refresh item stays only for expandable playlists, and any deferred animation request
	   	// is replayed now that the item exists.
	   	if (needRefresh) {
	   		refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
	   	} else {
       		refreshMenuItem = null;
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
	public void onBackPressed() {
		super.onBackPressed();
	}


	/**
	 * Request codes 1 to 3 are the pendingType values that setTrackAsSound passes as request
	 * codes, mapped to ringtone, notification and alarm. The pending request is cleared afterwards
	 * whatever the result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		    case 1: {
		        // If request is cancelled, the result arrays are empty.
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	  		        setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
		        }
		        break;
		    }
		    case 2: {
		        // If request is cancelled, the result arrays are empty.
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	  		        setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
		        }
		        break;
		    }
		    case 3: {
		        // If request is cancelled, the result arrays are empty.
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	  		        setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
		        }
		        break;
		    }
		    default:
		    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		
		pendingType = -1;
		pendingTrack = -1;
	}

	
	/**
	 * Setting a sound needs external storage write access. If it is missing, the request is kept,
	 * a rationale dialog is shown when the platform asks for one, and the permission is requested
	 * with the type as request code. If access is already granted, the type is mapped to a
	 * RingtoneManager type and the pending request is cleared at once.
	 */
	private void setTrackAsSound(final int type, final int track) {
		pendingType = type;
		pendingTrack = track;
		
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            	// Explain why the permission is needed before requesting it.
            	
    			showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    			        switch (which) {
    			            case DialogInterface.BUTTON_POSITIVE:
    			        		ActivityCompat.requestPermissions(Audio538712.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
    			                break;
    			            case DialogInterface.BUTTON_NEGATIVE :
    			            default:
    			    			pendingType = -1;
    			    			pendingTrack = -1;
    			    			break;
    			        }
    					
    				}
    			}, new DialogInterface.OnCancelListener() {
    				@Override
    				public void onCancel(DialogInterface arg0) {
    					pendingType = -1;
    					pendingTrack = -1;
    				}
    			});
            } else {
	    		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
    	} else {
	        switch (type) {
	        	case 1 :
	        		setAsSound(track, RingtoneManager.TYPE_RINGTONE);
	        		break;
	        	case 2 : 
	        		setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
	        		break;
	        	case 3 : 
	        		setAsSound(track, RingtoneManager.TYPE_ALARM);
	        		break;
	        	default :
	        		break;
	        }

	        pendingType = -1;
	        pendingTrack = -1;
    	}
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument; cancelling
	 * the dialog goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}
	
	/**
	 * Requires mounted external storage, a playlist, a valid index and a track that is not a live
	 * stream; ringtones also need phone service. SetRingtoneService does the work from the item,
	 * the playlist folder and the sound type, and each failed check shows a toast naming the
	 * reason.
	 */
	private void setAsSound(int index, int sound) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
    		if (playlist != null) {
    			AudioItem item = (playlist.isValidIndex(index)? playlist.getItem(index) : null);
    			if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(sound)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && sound == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
	        			Intent i = new Intent(this, SetRingtoneService.class);
	        			i.putExtra("com.norterio.mckekeleutozen.SetRingtoneService.AUDIO_ITEM", item);
	        			i.putExtra("com.norterio.mckekeleutozen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	        			i.putExtra("com.norterio.mckekeleutozen.SetRingtoneService.RINGTONE_TYPE", sound);
	        			startService(i);
					}
    			} else {
        			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    			}
    		} else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(sound)), Toast.LENGTH_LONG).show();
		}
	}
	
}
