/*
 * Activity that lists the tracks of one playlist in a RecyclerView above a bar of music controls,
 * and drives playback through a bound AudioService and downloads through a bound
 * AudioCacheService. onCreate either builds the playlist at once from resource arrays or asks
 * Audio538709_PlaylistManager to load or expand it. The manager's results come back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds both services and registers the local
 * receivers, and onStop unbinds and unregisters them, so the service references, receivers and
 * binding flags are shared state that follows the start/stop cycle. Shuffle and repeat modes live
 * in shared preferences and are pushed into both the activity's playlist and the service's
 * playlist. The per-track context menu leads to sharing, caching, track-info dialogs, and setting
 * a ringtone, notification or alarm sound after a write-settings step and a storage-permission
 * step.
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
 * The activity is the click listener for every control button and also the item-click and
 * context-menu listener handed to PlaylistAdapter. A row tap therefore reaches onItemClick, and a
 * long press reaches onCreateContextMenu and then onContextItemSelected.
 */
public class Audio538709 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Background color of the music controls, taken from the toolbar swatch.
    private int toolbarColor;

    private static boolean loggingEnabled = true;

    // Playlists.
    private Playlist playlist;

    // Classes.
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Each receiver is non-null exactly while it is registered with broadcastManager. onStart
     * registers only when the field is null and onStop unregisters and nulls it, so a second
     * onStart does not register twice.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions that follow a
     * SetRingtoneService request started by setSoundFromItem.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.norterio.mckekeleutozen.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.norterio.mckekeleutozen.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the results of the LOAD, EXPAND and SAVE intents sent to
     * Audio538709_PlaylistManager. The new playlist itself does not travel in the intent; it is
     * read from the manager's static current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norterio.mckekeleutozen.Audio538709.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // If the player is playing our playlist, it continues with the new playlist after it's loaded.
                boolean wasPlayingCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The shuffle and repeat preferences are managed by the activity; the playlist may not be in sync with them.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null result leaves the current list, controls and service untouched. Only the
                // broadcast is consumed.
                Playlist loadedPlaylist = Audio538709_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylist runs before the list refresh so the service's current item is
                    // mapped into the new playlist's current index before the adapter draws it.
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the loaded playlist back through a SAVE intent, now carrying the
                    // preference shuffle and repeat modes rather than the ones stored in the file.
                    savePlaylist();

                    if (wasPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);  // Make player use the new playlist
                        // Every setPlaylist call in this class is followed by resetting startIndex
                        // to 0.
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    // Paused is checked again after the swap because AudioServiceReceiver ignores
                    // state broadcasts unless isPlayingCurrentPlaylist() is true, which may only
                    // become true with the new playlist.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.norterio.mckekeleutozen.Audio538709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, for example one older than the maximum age sent with
                // LOAD, so the list is rebuilt through an EXPAND request. That request also starts
                // the refresh animation.
                expandPlaylist();
            } else if ("com.norterio.mckekeleutozen.Audio538709.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // If the player is playing our playlist, it continues with the new playlist after it's expanded.
                boolean wasPlayingCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio538709_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (wasPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);  // Make player use the new playlist
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.norterio.mckekeleutozen.Audio538709.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.norterio.mckekeleutozen.Audio538709.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws IllegalArgumentException for a name it does not
                // know. Of the error kinds, only ERROR_EXPANDING affects the UI: it ends the
                // refresh animation started by expandPlaylist.
                String statusString = intent.getStringExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives AudioService broadcasts about state, position, now-playing text, track changes and
     * errors, and reflects them in the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react while the service plays our playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.norterio.mckekeleutozen.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.norterio.mckekeleutozen.extra.STATE");
                intent.getIntExtra("com.norterio.mckekeleutozen.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException if the STATE extra is missing, and
                // IllegalArgumentException for an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Preparing shows the pause button, because updatePlayButtons(true) plus the
                    // playlist check above makes showPause true. It also stops any blink and
                    // zeroes the seek bar and time.
                    case Preparing:  // We are preparing the player to play
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // A title other than the no-track string is blanked, so an earlier track name
                    // or error does not linger after stop. A no-track title is left as it is.
                    case Stopped:  // We have been stopped by a user or an error.
                        resetProgress();
                        updatePlayButtons(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(Audio538709.this.getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:  // We are playing
                        updateControls();
                        updatePlayButtons(true);
                        resetBlink();
                        break;
                    // The current time blinks while paused. Preparing, Stopped and Playing each
                    // call resetBlink, which stops the blink and makes the time visible again.
                    case Paused:  // We have been paused by a user
                        updatePlayButtons(false);
                        // Blink the current time while paused.
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so per-row playing or paused markers
                // follow the service.
                RecyclerView.Adapter pla = recyclerView.getAdapter();
                if (pla != null) {
                    pla.notifyDataSetChanged();
                }
            } else if ("com.norterio.mckekeleutozen.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position shares units with getDuration(), which updateControls uses as
                    // the seek bar maximum. The same value therefore serves as the progress and as
                    // the text for TimeFormatter.
                    int currentPosition = intent.getIntExtra("com.norterio.mckekeleutozen.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
            } else if ("com.norterio.mckekeleutozen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.norterio.mckekeleutozen.extra.NOW_PLAYING_TEXT");

                // A missing or empty now-playing text becomes the no-track string. Non-empty text
                // is shown unless the player is stopped and the title already holds something
                // other than no-track, in which case the title is blanked.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio538709.this.getString(R.string.no_track);
                } else {
                    // Once stopped, keep a status text other than "no track" cleared.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(Audio538709.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTitleText(nowPlayingText);
            } else if ("com.norterio.mckekeleutozen.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.norterio.mckekeleutozen.broadcast.ERROR".equals(action)) {
                // The service's error text replaces the title. updateControls keeps a title that
                // is neither null nor no-track, so the error stays visible until another state or
                // text broadcast.
                String errorMessage = intent.getStringExtra("com.norterio.mckekeleutozen.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache changes need no handling here.
        }
    }

    /**
     * A task that checks the cache state of each playlist item against the cache service and the files on disk.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Assigned in cacheConnection just before execute(). The task reaches the playlist, both
         * services and cachedFileExists only through this reference.
         */
        Audio538709 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isPrefetchEnabled();
                if (activity.audioService != null) {
                    // True when the service holds a playlist that isSameAs ours. Only then can an
                    // item of ours be the service's current track.
                    boolean activePlaylist = currentPlaylist.isSameAs(activity.audioService.getPlaylist());

                    // If this isn't the active playlist, a placeholder keeps any item from being treated as current.
                    AudioItem activeTrack = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = currentPlaylist.size();
                    changed = false;
                    // isCancelled() is tested on every pass so a cancel from onStop ends the loop
                    // between items rather than after the whole list.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String itemUrl = item.uri;
                        boolean isCurrentTrack = item.sameTrack(activeTrack);

                        // Items the cache service does not know are skipped by the cache rules,
                        // but can still get a playback status from the active-track block below.
                        if (activity.cacheService.isAvailable(itemUrl)) {
                            CacheItem cacheItem = activity.cacheService.getItem(itemUrl);

                            if (cacheItem.cached) {
                                if (!(useCache && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setCached(itemUrl, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (useCache && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setCached(itemUrl, true);
                                } else {
                                    activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // status is read from cacheItem, the object fetched before the
                            // setCached and setStatus calls above.
                            CacheItem.CacheState status = cacheItem.state;
                            if (autoDownload && status == CacheItem.CacheState.QUEUED) {  // Make sure it downloads
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!activePlaylist || !isCurrentTrack)) {
                                activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The active track's status mirrors the service: STREAMING or PLAYING
                        // while playing, depending on isStreaming(), and PAUSED while paused.
                        // Other service states leave it as set above.
                        if (activePlaylist && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                activity.cacheService.setStatus(itemUrl, activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the downloaded files are checked.
                    int playlistSize = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String itemUrl = item.uri;
                        if (activity.cacheService.isAvailable(itemUrl)) {
                            CacheItem cacheItem = activity.cacheService.getItem(itemUrl);

                            // The continue statements skip changed=true for items that need no
                            // fix, so a pass that finds everything consistent returns false and
                            // causes no redraw.
                            if (cacheItem.cached) {
                                if (useCache && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setCached(itemUrl, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (useCache && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setCached(itemUrl, true);
                                } else {
                                    activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed so onPostExecute can cast the raw AsyncTask result back to Boolean.
            return (new Boolean(changed));
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean listChanged = (Boolean) result;

            // Runs on the main thread. A cancelled task, an unchanged list or a missing
            // RecyclerView leaves the rows as they are.
            if (!isCancelled() && listChanged && activity.recyclerView != null) {
                RecyclerView.Adapter pla = activity.recyclerView.getAdapter();
                if (pla != null) {
                    pla.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * The running sync task, or null. Set when the cache service connects and cancelled and
     * cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // Blinks the current time while paused.
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }});

    private AudioCacheApi cacheListener;

    // Context menu groups.
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_CACHE_AND_PLAY = 11;
    private static final int CONTEXT_MENU_CACHE = 12;
    private static final int CONTEXT_MENU_CANCEL_CACHE = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_NOW = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESTART = 18;
    private static final int CONTEXT_MENU_DELETE_CACHED_AUDIO = 19;

    // Permissions.
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Set in onServiceConnected from the binder's reference and cleared in onDestroy. Nearly every
     * control path checks it for null before use.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Starts at -1 and is filled in onCreate from AppInfo.getNameResId. The value is passed to
     * AppInfo.getName to build the fallback share text.
     */
    int defaultColor = -1;
    /**
     * Static, so it is shared by all instances. isParentReachable consults it.
     */
    private static AndromoActivity.ToolbarThemePolicy toolbarPolicy = new AndromoActivity.ToolbarThemePolicy();

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;
    /**
     * Each flag gates one context-menu entry, both when the menu is built and when the chosen
     * entry runs. All start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean playlistExpandable;  // Set to true if this playlist has files that can be expanded.

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Initial tint of the controls.
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;

    // Service and cache connections.
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * On connect, the activity refreshes the controls, reconciles its playlist with the service's,
     * and then runs any track start that was waiting for the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder. A null from serviceReference.get() leaves
            // audioService null, and the checks below skip the playlist work.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updateControls();

            // If audio is paused, start blinking.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Use the service's playlist if it's the same as ours, otherwise hand ours to the service.
            if (playlist != null && audioService != null) {
                // If the service holds a non-empty playlist that isSameAs ours, the activity
                // adopts the service's object so both share one current index and state. If it is
                // a different list, the service keeps it. If it has none or an empty one, it
                // receives ours. Example: the service is on track 5 of this list when the activity
                // opens, so the adapter is switched to that object and row 5 shows as current.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter ada = (PlaylistAdapter) recyclerView.getAdapter();
                        if (ada != null) {
                            ada.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Start a requested track, or the first one if asked to.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;  // Reset, since we used it.
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }

            // Icons follow the preference modes, not whichever playlist object was adopted above.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * On connect, the cache service is pointed at its data files and a CacheSyncTask is started to
     * check the playlist against the cache. On disconnect, cacheBound and the service references
     * are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // Tell the cache what file to use and load what's in there.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfAvailable("Audio538709_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio538709.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheListener = null;
            cacheService = null;
        }
    };

    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean actionProgressPending;  // True if the refresh animation should start once the menu exists.
    private boolean playFirstOnConnect;  // True if the first track of the playlist should be played.
    private int autoPlayTrack = -1;  // Track to start playing; cleared once used.
    /**
     * True while the track-info dialog is up. Cleared by OK or cancel, and saved with the instance
     * state.
     */
    boolean showingTrackInfo;
    private boolean blinkVisible = false;
    /**
     * The item whose track info is being fetched. Saved as a Parcelable so the request can start
     * again after recreation.
     */
    AudioItem pendingItem;
    /**
     * volatile makes a write from the metadata callback visible to other threads. It holds the one
     * URL that the metadata load last rejected with certain error codes, and hasNewHtml uses it to
     * skip that URL.
     */
    volatile String lastBadHtml;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;  // Restores the reading position in the track info dialog.
    /**
     * Mirrors the text last passed to setTitleText. It is saved with the instance state and
     * compared with the no-track string to decide whether the title may be overwritten.
     */
    private String statusText;

    TrackInfoTask trackInfoTask;  // Kept so a pending request can be cancelled.
    private View trackInfoView;  // The track info dialog's content.

    /**
     * Created with the activity, so its runnables run on the main thread. Background callbacks use
     * it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * One Toast is reused by showToast, so quick mode toggles replace the text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The service gets our playlist before the play intent, so the TRACK_INDEX
                    // extra (our current index, or 0 with no playlist) refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.norterio.mckekeleutozen.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.norterio.mckekeleutozen.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // With the service on another list or absent, previous() only moves the
                // highlighted row and starts nothing.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    // While not playing, just select the previous track in the playlist.
                    playlist.previous();
                    RecyclerView.Adapter pla = recyclerView.getAdapter();
                    if (pla != null) {
                        pla.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    // While not playing, just select the next track in the playlist.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter pla = recyclerView.getAdapter();
                    if (pla != null) {
                        pla.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggle
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Toggle
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                }
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returning from the write settings screen.
        switch (requestCode) {
            case Request.REQUEST_CODE_CONFIG:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        requestSoundSetting(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();

        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;
        Intent intent;
        switch (item.getGroupId()) {
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The item is stored in pendingItem before showDialog. onPrepareDialog
                        // reads it and starts the metadata fetch.
                        pendingItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_REQUEST);
                    }
                }
                break;
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneEnabled) {
                    // canWriteSettings() is true before API 23. Without the grant, the
                    // write-settings screen is requested first and the request is resumed from
                    // onActivityResult.
                    if (canWriteSettings()) {
                        requestSoundSetting(Request.REQUEST_CODE_RINGTONE, itemIndex);
                    } else {
                        requestSettingsPermission(Request.REQUEST_CODE_RINGTONE, itemIndex);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundSetting(Request.REQUEST_CODE_NOTIFICATION, itemIndex);
                    } else {
                        requestSettingsPermission(Request.REQUEST_CODE_NOTIFICATION, itemIndex);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundSetting(Request.REQUEST_CODE_ALARM, itemIndex);
                    } else {
                        requestSettingsPermission(Request.REQUEST_CODE_ALARM, itemIndex);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            // describeItem formats the share text through the listening_to string,
                            // with artist, album and remote URI when the item has them.
                            String message = describeItem(audioItem);

                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getName(this, defaultColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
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
            case CONTEXT_MENU_CACHE_AND_PLAY:  // Download and play as soon as the download completes
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next().
                        // PendingIntents that match by action, component and request code are
                        // reused even when their extras differ, so separate downloads keep their
                        // own track data.
                        int requestId = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String currentTitle = audioItem.title;

                        // The play intent carries the track index, playlist id, manager prefix,
                        // title and a PendingIntent to reload the saved playlist file. With these,
                        // the service can start the track when the download finishes, even if this
                        // activity is gone by then.
                        Intent autoPlayIntent = new Intent("com.norterio.mckekeleutozen.audio.action.PLAY", null,
                                this, AudioService.class);
                        autoPlayIntent.putExtra("com.norterio.mckekeleutozen.extra.TRACK_INDEX", itemIndex);
                        autoPlayIntent.putExtra("com.norterio.mckekeleutozen.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            autoPlayIntent.putExtra("com.norterio.mckekeleutozen.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.norterio.mckekeleutozen.extra.PLAYLIST_MANAGER_PREFIX", Audio538709_PlaylistManager.getActionPrefix());

                        if (currentTitle != null && !currentTitle.isEmpty()) {
                            autoPlayIntent.putExtra("com.norterio.mckekeleutozen.extra.TITLE", currentTitle);
                        }

                        Intent loadPlaylistIntent = Audio538709_PlaylistManager.createLoadIntent(this, "Audio538709_playlist.json");
                        autoPlayIntent.putExtra("com.norterio.mckekeleutozen.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestId, autoPlayIntent, 0);
                        if (autoPlayPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoPlayPendingIntent);
                            } else {
                                intent = new Intent("com.norterio.mckekeleutozen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.norterio.mckekeleutozen.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.norterio.mckekeleutozen.extra.AUTOPLAY", true);
                                intent.putExtra("com.norterio.mckekeleutozen.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case CONTEXT_MENU_CACHE:  // Download only
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                    // Live streams and non-cacheable items are left alone.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        } else {
                            intent = new Intent("com.norterio.mckekeleutozen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.norterio.mckekeleutozen.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.norterio.mckekeleutozen.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CANCEL_CACHE:
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_PLAY_NOW:
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_PAUSE:
                // Pause and stop act only when the selected row is the current track of the
                // service's playlist and that playlist isSameAs ours.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_RESTART:
                // For the current track, the player seeks to 0 and the cached progress is reset.
                // For any other track, only the cache's stored progress is reset, which needs the
                // cache service. The list is redrawn when either happened.
                if (audioService != null && playlist != null) {
                    boolean restartTrack = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(itemIndex), 0);
                        }
                        restartTrack = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(itemIndex), 0);
                        restartTrack = true;
                    }

                    if (restartTrack) {
                        RecyclerView.Adapter ada = recyclerView.getAdapter();
                        if (ada != null) {
                            ada.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DELETE_CACHED_AUDIO:
                // Deletes through the bound cache service or, if it is not bound, through a DELETE
                // start intent carrying the URI.
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.norterio.mckekeleutozen.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.norterio.mckekeleutozen.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio538709_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their layout.
            // onToolbarSwatchReady later looks them up by R.id.music_controls.
            controlsStub.setInflatedId(-1);

            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Get the ImageButton views and set listeners for each of them.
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

        // The variable holds the prev button. This block, the next block and the two indicator
        // blocks send all these buttons to onClick.
        ImageButton stopButton = (ImageButton) findViewById(R.id.prev);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Not null-checked: the layout must contain R.id.recycler, and many methods call
        // recyclerView.getAdapter() directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppInfo.getNameResId(this);
        }

        // Restore ourselves from saved state if there is any.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // restoringTrackInfo is true if the info dialog was showing or a fetch was pending
            // when the state was saved. It affects the maximum playlist age chosen below.
            restoringTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            pendingItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTitleText(statusText);
            }
            actionProgressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        // The intent may give the index of a track to play.
        Intent i = getIntent();
        if (i != null) {
            // -1 means no track was requested. refreshPlaylistView or onServiceConnected starts
            // the requested track, whichever first has both playlist and service.
            autoPlayTrack = i.getIntExtra(Request.EXTRA_AUTO_PLAY_TRACK, -1);
            i.getBooleanExtra(Request.EXTRA_FROM_NOTIFICATION, false);
        }
        playFirstOnConnect = false;

        // Set up the playlist, or ask the playlist manager to load it.
        if (!Audio538709_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio538709_track_types, R.array.Audio538709_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Use any saved playlist while track info is shown or restored, otherwise accept one up to a day old.
                long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
                // 86400000 ms is 24 × 60 × 60 × 1000. The answer reaches playlistReceiver as
                // PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which turns into an EXPAND request.
                Intent loadIntent = new Intent("com.norterio.mckekeleutozen.Audio538709.PlaylistManager.action.LOAD", null,
                        this, Audio538709_PlaylistManager.class);
                loadIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME", "Audio538709_playlist.json");
                loadIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

                startService(loadIntent);
            } else {
                // Built synchronously from the four track arrays. The preference modes and the
                // class name as id are set on the builder. In onCreate the service is not bound
                // yet, so refreshPlaylistView only fills the list, and any auto-play waits for
                // onServiceConnected.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio538709/playlist_980010_245788_538709";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio538709_track_files, R.array.Audio538709_track_titles, R.array.Audio538709_track_descriptions, R.array.Audio538709_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, for example after a rotation. The expandable flag is
            // recomputed only on a fresh start, since otherwise it was restored from the bundle.
            // The spinner is restarted if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio538709_track_types, R.array.Audio538709_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio538709_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.load();

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            int rotation = display.getRotation();
            displayRotation = rotation;
        }

        // -1 selects tints from the toolbar theme until onToolbarSwatchReady supplies a swatch
        // colour.
        applyToolbarColors(-1);
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO_REQUEST:
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface canceledDialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_REQUEST);
                        }
                    }});
                return (dialog);
            case DIALOG_SHOW_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog infoDialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Not restored when recreating after rotation.
                                showingTrackInfo = false;
                            }})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Not restored when recreating after rotation.
                                showingTrackInfo = false;
                            }})
                        .create();
                return (infoDialog);
        }

        return (super.onCreateDialog(id));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (actionProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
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
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before expanding so the rebuilt list can scroll back to
            // it in refreshPlaylistView.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat items need a playlist; without one they fall through to the base class.
            // The shuffle items return false even after changing the mode, so the base class sees
            // them too.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                // While the service is prepared, the message is built from its now-playing text,
                // with the current item's URI added for remote items. Otherwise the current
                // playlist item is described. An empty result falls back to the app name in the
                // listening_to string.
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }
                String shareText = message.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getName(this, defaultColor)) : message;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }


    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        configChanging = false;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    View viewDivider;
                    View viewHeading;
                    TextView viewText;

                    // Title
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Artist
                    viewHeading = trackInfoView.findViewById(R.id.artist_heading);
                    viewDivider = trackInfoView.findViewById(R.id.artist_line);
                    viewText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (viewHeading != null) {
                            viewHeading.setVisibility(View.VISIBLE);
                        }
                        if (viewDivider != null) {
                            viewDivider.setVisibility(View.VISIBLE);
                        }
                        if (viewText != null) {
                            viewText.setText(trackInfoArtist);
                            viewText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewHeading != null) {
                            viewHeading.setVisibility(View.GONE);
                        }
                        if (viewDivider != null) {
                            viewDivider.setVisibility(View.GONE);
                        }
                        if (viewText != null) {
                            viewText.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    viewHeading = trackInfoView.findViewById(R.id.album_heading);
                    viewDivider = trackInfoView.findViewById(R.id.album_line);
                    viewText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (viewHeading != null) {
                            viewHeading.setVisibility(View.VISIBLE);
                        }
                        if (viewDivider != null) {
                            viewDivider.setVisibility(View.VISIBLE);
                        }
                        if (viewText != null) {
                            viewText.setText(trackInfoAlbum);
                            viewText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewHeading != null) {
                            viewHeading.setVisibility(View.GONE);
                        }
                        if (viewDivider != null) {
                            viewDivider.setVisibility(View.GONE);
                        }
                        if (viewText != null) {
                            viewText.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    viewHeading = trackInfoView.findViewById(R.id.year_heading);
                    viewDivider = trackInfoView.findViewById(R.id.year_line);
                    viewText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (viewHeading != null) {
                            viewHeading.setVisibility(View.VISIBLE);
                        }
                        if (viewDivider != null) {
                            viewDivider.setVisibility(View.VISIBLE);
                        }
                        if (viewText != null) {
                            viewText.setText(trackInfoYear);
                            viewText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewHeading != null) {
                            viewHeading.setVisibility(View.GONE);
                        }
                        if (viewDivider != null) {
                            viewDivider.setVisibility(View.GONE);
                        }
                        if (viewText != null) {
                            viewText.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    viewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    viewDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    viewText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (viewHeading != null) {
                            viewHeading.setVisibility(View.VISIBLE);
                        }
                        if (viewDivider != null) {
                            viewDivider.setVisibility(View.VISIBLE);
                        }
                        if (viewText != null) {
                            viewText.setText(trackInfoShoutcast);
                            viewText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewHeading != null) {
                            viewHeading.setVisibility(View.GONE);
                        }
                        if (viewDivider != null) {
                            viewDivider.setVisibility(View.GONE);
                        }
                        if (viewText != null) {
                            viewText.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    viewHeading = trackInfoView.findViewById(R.id.description_heading);
                    viewDivider = trackInfoView.findViewById(R.id.description_line);
                    final TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (viewHeading != null) {
                            viewHeading.setVisibility(View.VISIBLE);
                        }
                        if (viewDivider != null) {
                            viewDivider.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);

                            // The scroll position can only be restored after layout.
                            final ScrollView finalScrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (finalScrollView != null) {
                                finalScrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        finalScrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (viewHeading != null) {
                            viewHeading.setVisibility(View.GONE);
                        }
                        if (viewDivider != null) {
                            viewDivider.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_TRACK_INFO_REQUEST:
                // Live streams go to MetadataLoadTask unless their URL is the one that failed
                // last; a remembered failure shows the dialog with empty metadata at once. Other
                // items read their metadata from an asset or a file through InfoCallback.
                final AudioItem requestedItem = pendingItem;
                if (requestedItem != null) {
                    if (requestedItem.type.isLiveStream()) {
                        // Don't ask again for a URL that failed before.
                        if (hasNewHtml(requestedItem.uri)) {
                            pendingItem = requestedItem;
                            MetadataLoadTask loadTask = new MetadataLoadTask(new MetadataLoadTask.AudioListener() {
                                public void onMetadataLoaded(TrackMetadata metadata) {
                                    showTrackInfo(requestedItem, metadata);
                                }

                                public void onError(String url, int code) {
                                    // Only these two codes mark the URL so it is skipped next
                                    // time. Other errors allow a retry.
                                    if (code == -1 || code == -3) lastBadHtml = url;
                                }
                            });
                            trackInfoTask = loadTask;
                            loadTask.execute(new String[]{requestedItem.uri});
                        } else {
                            showTrackInfo(requestedItem, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = requestedItem;

                        InfoCallback listener = new ShowTrackInfoCallback(this, requestedItem);

                        // For non-live items, the metadata comes from the asset or the file.
                        if (requestedItem.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            trackInfoTask = task;
                            try {
                                String url = requestedItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Example: folder "Audio538709/playlist_980010_245788_538709" and
                                // uri "song.mp3" give
                                // "Audio538709/playlist_980010_245788_538709/song.mp3". A null or
                                // empty folder leaves the uri alone.
                                String fileName = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                // openFd throws IOException when the asset cannot be opened. The
                                // catch then clears the request and shows whatever the item itself
                                // provides.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Show whatever we can.
                                            showTrackInfo(requestedItem, TrackMetadata.empty());
                                        }});
                                }
                            }
                        } else {
                            FileMetadataTask task = new FileMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{requestedItem.uri});
                        }
                    }
                } else {
                    // With no pending item the spinner has nothing to wait for. Its removal is
                    // posted so it runs after showDialog has finished preparing it.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_REQUEST);
                            }});
                    }
                }
                break;
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the shuffle and repeat menu items per the current setting.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem modeItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                MenuItem modeItem = null;

                int currentItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        currentItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        currentItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                modeItem = repeatMenu.findItem(currentItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case Request.REQUEST_CODE_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case Request.REQUEST_CODE_NOTIFICATION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case Request.REQUEST_CODE_ALARM:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clean up. We've either called setSoundFromItem() or failed.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }


    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle b) {
        super.onRestoreInstanceState(b);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause clears
        // the flag.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows. Otherwise the last
        // stored trackInfoScrollY is not written to the bundle.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, actionProgressPending);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Refreshed on each start so a preference change made elsewhere is picked up.
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the service if we're not already.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.norterio.mckekeleutozen.audio.action.START", null,
                    this, AudioService.class);
            bindIntent.putExtra("com.norterio.mckekeleutozen.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes the return value of bindService, so a failed bind is retried on the
            // next start.
            cacheBound = bindService(new Intent("com.norterio.mckekeleutozen.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norterio.mckekeleutozen.broadcast.STATE_CHANGED");
            filter.addAction("com.norterio.mckekeleutozen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norterio.mckekeleutozen.broadcast.POSITION_CHANGED");
            filter.addAction("com.norterio.mckekeleutozen.broadcast.TRACK_CHANGED");
            filter.addAction("com.norterio.mckekeleutozen.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norterio.mckekeleutozen.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norterio.mckekeleutozen.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norterio.mckekeleutozen.Audio538709.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norterio.mckekeleutozen.Audio538709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norterio.mckekeleutozen.Audio538709.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norterio.mckekeleutozen.Audio538709.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norterio.mckekeleutozen.Audio538709.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the bind callback. With no service, it shows the idle controls;
        // onServiceConnected calls it again once the service is known.
        updateControls();
    }


    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio538709_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so setTitleText and updateControls look the views up again after the next start.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }


    @Override
    protected void onToolbarSwatchReady(int darkerColor, int lighterColor) {
        if (darkerColor != -1) {
            toolbarColor = darkerColor;
            LinearLayout toolbarQuads = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbarQuads != null) {
                toolbarQuads.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(lighterColor);
    }


    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * When the service holds a playlist that is neither equal to the activity's field nor isSameAs
     * the new one, the method returns and the service keeps its own list. Otherwise the service's
     * current item is located in the new playlist, the service's state is copied over, and the new
     * playlist goes to the service. Example: the service's playlist has index -1 and current item
     * X, X sits at position 5 of the new list, so the new playlist's current index becomes 5.
     */
    private void applyPlaylist(final Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist enginePlaylist = audioService.getPlaylist();
            if (enginePlaylist != null) {
                Playlist.validate();
                if (!enginePlaylist.isEqualTo((Object) this.playlist)) {
                    if (!enginePlaylist.isSameAs(playlist)) {
                        return;
                    }

                    // Find the service's current item in the new playlist.
                    int currentIndex = enginePlaylist.getCurrentIndex();
                    // The service's index is kept as it is when it still points at the service's
                    // current item. It is searched again, first by identity and then by URI, only
                    // when it is -1 or out of step.
                    if (currentIndex == -1 || !AudioItem.areSame(enginePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1, or one past the end of the new list, leaves the new
                    // playlist's own current index unchanged.
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }

                playlist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }


    /**
     * The active tint comes from the lighter swatch, or from the toolbar theme's primary text
     * colour when that is -1. The inactive tint is derived from it through the theme. Playback
     * buttons and time texts take the active tint. Shuffle and repeat start with the inactive tint
     * until their update methods run.
     */
    private void applyToolbarColors(int lighterColor) {
        if (lighterColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.loadTheme(this, toolbarThemeId));
            }
        } else {
            activeTint = lighterColor;
        }

        inactiveTint = activeTint;

        int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.loadTheme(this, toolbarThemeId), activeTint);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) title.setTextColor(activeTint);

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) timeView.setTextColor(activeTint);

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) prevView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) timeView.setTextColor(activeTint);
    }


    /**
     * Puts a freshly built playlist, without tracks, into the manager's static slot. The EXPAND
     * intent then names the track resource arrays and asks for a save afterwards. The outcome
     * returns as PLAYLIST_EXPANDED or ERROR, and both stop the spinner started here.
     */
    private void expandPlaylist() {
        int filesResourceId = R.array.Audio538709_track_files;
        int titlesResourceId = R.array.Audio538709_track_titles;
        int descsResourceId = R.array.Audio538709_track_descriptions;
        Intent refreshIntent = new Intent("com.norterio.mckekeleutozen.Audio538709.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio538709_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio538709/playlist_980010_245788_538709";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio538709_PlaylistManager.setCurrentPlaylist(expander.build());
        refreshIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILES_RES_ID", filesResourceId);
        refreshIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.TITLES_RES_ID", titlesResourceId);
        refreshIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descsResourceId);
        refreshIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio538709_track_types);
        refreshIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME", "Audio538709_playlist.json");
        refreshIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(refreshIntent);

        startRefreshAnimation();
    }


    /**
     * Shows the current playlist in the list and starts a requested track.
     */
    private void refreshPlaylistView() {
        // The adapter is created once and then only given new playlists, so row listeners and
        // scroll state survive reloads.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                                                          this, playlist,
                                                          R.layout.audio_list_row_audio538709);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Reposition ourselves.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int currentTrack = settings.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentTrack);
            }
        }

        // Without a bound service nothing starts here; onServiceConnected runs the same checks
        // once it connects. A requested index takes priority over playFirstOnConnect.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameDrop = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameDrop)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;  // Reset since we've used it
            } else {
                if (!playFirstOnConnect) {
                    return;
                }
                boolean sameDrop = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameDrop)) {
                    playTrack(0);
                }
            }
            playFirstOnConnect = false;  // Reset since we've used it
        }
    }


    /**
     * The mode preferences live in this named file, separate from the activity's own preferences
     * used for the list position.
     */
    private SharedPreferences getPrefs() {
        return (getSharedPreferences(PREFERENCES, MODE_PRIVATE));
    }


    /**
     * The stored name is read with SEQUENTIAL as the default. Enum.valueOf either returns a
     * constant or throws, so the playlist and service fallbacks run only if getPrefs() returns
     * null. An unknown stored name throws IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // Without a preference, use the playlist's mode, then the service's.
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return (shuffleMode);
    }


    /**
     * Same scheme as getShuffleMode, with OFF as the default and the last resort.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        // Without a preference, use the playlist's mode, then the service's.
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }

        return (repeatMode);
    }


    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example with an empty list, and is stored as
            // 0. commit() writes synchronously before the activity pauses.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);

                    if (playlist != null) {
                        editor.putString(STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }


    /**
     * The playlist goes to the manager through its static current playlist, not through the
     * intent. The SAVE_… answers come back to playlistReceiver.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.norterio.mckekeleutozen.Audio538709.PlaylistManager.action.SAVE", null,
                this, Audio538709_PlaylistManager.class);
        saveIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME", "Audio538709_playlist.json");
        Audio538709_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }


    /**
     * A sound is set only with external storage mounted, a playlist, a valid index and a non-live
     * item. A ringtone also needs telephony, while notification and alarm sounds do not.
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setSoundFromItem(int trackIndex, int audioType) {
        String state = android.os.Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(audioType)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || audioType != RingtoneManager.TYPE_RINGTONE) {
                        Intent soundIntent = new Intent(this, SetRingtoneService.class);
                        soundIntent.putExtra("com.norterio.mckekeleutozen.SetRingtoneService.AUDIO_ITEM", audioItem);
                        soundIntent.putExtra("com.norterio.mckekeleutozen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        soundIntent.putExtra("com.norterio.mckekeleutozen.SetRingtoneService.RINGTONE_TYPE", audioType);
                        startService(soundIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(audioType)),
                    Toast.LENGTH_LONG).show();
        }
    }


    private void setTitleText(String titleText) {
        // Recorded even when the title view cannot be found, so saved state and the no-track
        // comparisons still see the text.
        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }


    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }


    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }


    /**
     * Asks the audio service to play the given track, binding to the service first if needed.
     * @param index
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter pla = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = pla != null ? pla.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playTrackIntent.putExtra("com.norterio.mckekeleutozen.extra.TRACK_INDEX", index);
            startService(playTrackIntent);

            // Cleared so the title view is looked up again, which lets updateControls rewrite the
            // title.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playTrackIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }


    /**
     * Starts the refresh animation, or remembers to start it once the menu exists.
     */
    private void startRefreshAnimation() {
        // Without the menu item, the request is remembered in actionProgressPending, which
        // onCreateOptionsMenu and the saved state carry forward.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            actionProgressPending = false;
        } else {
            actionProgressPending = true;  // Started when onCreateOptionsMenu() is called
        }
    }


    /**
     * Returns the refresh icon to its static state.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        actionProgressPending = false;
    }


    /**
     * "Playing" here means only that the service holds a playlist isSameAs ours, whatever its
     * playback state. Callers check getState() or isPlaying() separately.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }


    /**
     * WRITE_SETTINGS is checked at runtime only from API 23 (M). Earlier versions grant it at
     * install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (Settings.System.canWrite(this));
        } else {
            return (true);
        }
    }


    /**
     * A missing TelephonyManager counts as telephony present. PHONE_TYPE_NONE, a device with no
     * phone radio, hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }


    private void updateControls() {
        // Looked up again on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is live only while the service holds our playlist. If it is also
            // prepared, the bar's maximum is the duration and the texts come from the position. A
            // position or duration of -1 shows "0:00".
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text replaces the title only when no title view is cached,
                    // there is no status, or the status is no-track. An error message from the
                    // ERROR broadcast therefore stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    String text;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        text = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);

                    int durationInMilliseconds = audioService.getDuration();
                    setTotalTime(durationInMilliseconds != -1 ? TimeFormatter.format(durationInMilliseconds) : "0:00");

                    if (audioService.isPlaying()) {
                        // The first progress tick is scheduled 1000 ms ahead. progressUpdater then
                        // reschedules itself.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each call. fromTouch limits seeking
                // to user drags, so the updater's setProgress calls do not feed back into seekTo.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Play/Pause button state
                updatePlayButtons(audioService.isPlaying());
            } else {
                // Idle state: the bar is disabled and zeroed, play is shown, both times read
                // "0:00", the title is no-track, and the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // Leave only play visible
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitleText(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter pla = recyclerView.getAdapter();
                if (pla != null) {
                    pla.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Updates the seek bar and current time once a second while playing.
     * */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int mCurrentPosition = audioService.getCurrentPosition();
                    if (mCurrentPosition != -1) {
                        seekBar.setProgress(mCurrentPosition);
                        setCurrentTime(TimeFormatter.format(mCurrentPosition));
                    } else {
                        seekBar.setProgress(mCurrentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }};


    /**
     * Only the three RingtoneManager types used by the context menu are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int stringId;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default :
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }


    /**
     * The request is stored first because the answer arrives later in onActivityResult. OK opens
     * the system write-settings screen for this package with REQUEST_CODE_CONFIG. Cancel shares
     * the same click listener and falls to the default branch, and both that and a dismissal drop
     * the pending request.
     */
    private void requestSettingsPermission(final int requestCode, final int trackIndex) {
        // Store this for later when we get the response.
        pendingRequestType = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent soundIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The write-settings screen takes the "package:" URI form naming
                                // the app whose grant it edits.
                                soundIntent.setData(Uri.parse("package:com.norterio.mckekeleutozen"));
                                Audio538709.this.startActivityForResult(soundIntent, Request.REQUEST_CODE_CONFIG);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }},
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }});
    }


    /**
     * Second step of setting a sound: WRITE_EXTERNAL_STORAGE. If the platform wants a rationale, a
     * confirm dialog comes first. The request type doubles as the permission request code so
     * onRequestPermissionsResult can map it back. When the permission is already held, the sound
     * is set at once and the pending fields are cleared.
     */
    private void requestSoundSetting(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        // Writing the sound file needs the external storage permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio538709.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }},
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }});
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            switch (requestType) {
                case Request.REQUEST_CODE_RINGTONE:
                    setSoundFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case Request.REQUEST_CODE_NOTIFICATION:
                    setSoundFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case Request.REQUEST_CODE_ALARM:
                    setSoundFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }


    /**
     * The same click listener serves OK and Cancel, which tell the buttons apart by the which
     * argument. Dismissing with back goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }


    private void updatePlayButtons(boolean playing) {
        // Pause is shown only when the caller says playing and the service holds our playlist.
        // Exactly one of the two buttons is visible afterwards.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }


    private void showToast(String text) {
        // Null or empty text shows nothing. Otherwise the shared Toast gets the new text and is
        // shown again.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }


    private static String getEventName() {
        // "Audio".toLowerCase() gives "audio", so this returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }


    private boolean cachedFileExists(String path) {
        // False without a cache service or with a null or empty name. Otherwise the name is
        // resolved to a full path by the cache service and checked on disk.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }


    private void resetProgress() {
        if (seekBar == null) {
            // Looked up if onStop cleared it. The time text is reset even when no seek bar exists.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }


    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }


    private void resetBlink() {
        // Acts only once the current-time view has been found. Stopping the timer alone could
        // leave the view in its invisible blink phase, so visibility is forced back on.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int tint;
            // SEQUENTIAL restores the shuffle drawable with the inactive tint. SHUFFLE keeps the
            // drawable and switches to the active tint.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveTint;
                    break;
                case SHUFFLE:
                    tint = activeTint;
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }


    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // Our playlist is reordered when shuffle turns on. The service's playlist is shuffled only
        // when hasSameOrder says its order differs from ours, or when we have no playlist. The
        // mode is then stored and the icon updated; menu calls pass null and show no toast.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist aPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (aPlaylist != null) {
            aPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !aPlaylist.hasSameOrder(playlist) : true)) {
                aPlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }


    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int tint;
            // OFF shows the plain repeat icon with the inactive tint. ONE_TRACK shows the
            // repeat-one icon and ALL_TRACKS the plain icon, both with the active tint.
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveTint;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeTint;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = activeTint;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }


    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The service hears the change first, then our playlist, the icon and the preference.
        // getRepeatMode reads the preference back, so it takes precedence on the next load.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }


    /**
     * Example: title "Song", artist "Band", album "Live", no year gives "Song (Band, Live)". A
     * remote item adds a space and its URI. With no title, the URI or "" is used. The result is
     * passed as the argument of the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String value = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }  // Otherwise just title

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }
                value = title;
            } else {
                value = "";

                if (item.uri != null && item.uri.length() > 0) {
                    value = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, value);
    }


    /**
     * The task and pending item are cleared at once. The dialog work is posted to the main thread
     * because metadata callbacks may arrive elsewhere. Null metadata, or the same object that
     * TrackMetadata.empty() returns, fills only title and description. Other metadata adds the
     * stream's song title below the item title and a five-line online, listeners and bitrate
     * block.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_REQUEST);

                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + newLine + newLine + metadata.getSongTitle() : audioItem.title;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = Audio538709.this.getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newLine +
                                Audio538709.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                newLine +
                                Audio538709.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                newLine +
                                Audio538709.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                newLine +
                                Audio538709.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoDescription = audioItem.description;
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                    }

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    hasNewHtml(audioItem.uri);
                }});
        }
    }
    // Track-info methods called by ShowTrackInfoCallback and ShowEmptyTrackInfoTask.
    void clearTrackInfo() { trackInfoTask = null; pendingItem = null; }
    void updateTrackInfo() { }
    /**
     * A fresh info dialog opens scrolled to the top.
     */
    void prepareTrackInfoDialog() { trackInfoScrollY = 0; }


    private boolean hasNewHtml(String url) {
        // Only one failed URL is remembered, so a second failing stream replaces the first. A null
        // URL is never fetched.
        return (url != null && !url.equals(lastBadHtml));
    }


    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, int pos) {
        if (playlist == null || !playlist.isValidIndex(pos)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(pos);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(CONTEXT_MENU_TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            menu.add(CONTEXT_MENU_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, pos, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(CONTEXT_MENU_ALARM_SOUND, pos, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(CONTEXT_MENU_SHARE, pos, 0, R.string.audio_context_menu_share);
        }
    }


    // Keys for saved instance state.
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    // Track information dialogs.
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_REQUEST = 3;

    // Shared preferences holding the shuffle and repeat modes.
    private static final String PREFERENCES = "com.norterio.mckekeleutozen.AudioActivity";

    // Activity preference keys.
    private static final String LIST_INDEX = "listIndex";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String STATE = "playerState";

    // Request codes and intent extras.
    private static final class Request {
        private static final int REQUEST_CODE_CONFIG = 50;
        private static final int REQUEST_CODE_RINGTONE = 1;
        private static final int REQUEST_CODE_NOTIFICATION = 2;
        private static final int REQUEST_CODE_ALARM = 3;

        // Intent extras
        private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";  // Index of the track to play.
        private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    }

    // Playlist mode preference keys.
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio538709_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }


    @Override
    public String[] getParentClassNamesArray() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected boolean isParentReachable() {
        // The up navigation target is reachable only when toolbarPolicy reports the "material"
        // theme for this activity.
        return toolbarPolicy.matchesTheme(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


}
