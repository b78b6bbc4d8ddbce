/*
 * Shows one audio playlist as a RecyclerView list with a control bar (play, pause, previous, next,
 * seek bar, shuffle and repeat toggles) and drives playback through a bound AudioService. onCreate
 * either builds the playlist from resource arrays or asks Audio538695_PlaylistManager to load it,
 * and the manager answers with local broadcasts that PlaylistManagerReceiver turns into the
 * current playlist. onStart binds AudioService and AudioCacheService and registers the receivers.
 * onStop saves the playlist, unbinds and unregisters all of them, so every UI update from
 * broadcasts only happens between those two calls. Shuffle and repeat choices live in private
 * SharedPreferences and are copied onto both the local playlist and the service's playlist.
 * Long-press menu actions cover track info dialogs, ringtone, notification or alarm sounds behind
 * permission prompts, sharing and cache downloads.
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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as its own click listener for the control bar buttons, and as the row and long-press
 * listener for PlaylistAdapter, so row taps arrive in onItemClick and row menus are built in
 * onCreateContextMenu and handled in onContextItemSelected.
 */
public class Audio538695 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener {
    // Members
    private static boolean flagEnabled = true;
    /**
     * Static and shared by every instance; its only use is isParentReachable, which asks whether
     * this activity's theme matches "material".
     */
    private static AndromoActivity.ToolbarThemePolicy toolbarThemePolicy =
            new AndromoActivity.ToolbarThemePolicy();
    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and painted onto the music_controls bar
     * so the control bar matches the toolbar.
     */
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True while the refresh spinner should be running but cannot yet be shown because the options
     * menu has not produced refreshMenuItem; saved as StartProgressWhenActionReady so a recreated
     * activity restarts the spinner once its menu exists.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set to true whenever the
     * playlist is expandable and survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays; when true the playlist
     * goes through Audio538695_PlaylistManager (load, expand, save) instead of being built in
     * place, and onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first time both a playlist and the service are available track 0 is started;
     * onCreate resets it to false and the service connection and refreshPlaylistAdapter clear it
     * once they act on it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * The playlist shown in the list; it is replaced by the manager's loaded or expanded playlist,
     * and by the service's own playlist object when onServiceConnected finds that the two are the
     * same playlist.
     */
    private Playlist playlist;
    /**
     * Null until playbackConnection connects and again after onDestroy, so nearly every use is
     * guarded by a null check; it stays set after onServiceDisconnected.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * All three receivers are registered on this local manager in onStart and removed in onStop,
     * so the broadcasts only reach a started activity.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Bound and binding flags are tracked separately so onStop can also release a bind request
     * that is still in flight.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    /**
     * Set in cacheConnection; CacheSyncTask, isCachedFileAvailable and the cache menu actions use
     * it directly, and the cache actions fall back to starting AudioCacheService with an intent
     * when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Started once per cache service connection and cancelled in onStop; its cancel(true) is
     * checked between playlist items inside doInBackground.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheApi pendingStatus;

    /**
     * These view references are looked up lazily by the setters below and then kept; onStop clears
     * trackTitleView and seekBar so they are found again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * True while the track info dialog (id 2) is on screen; both of that dialog's dismissal paths
     * clear it, and it is saved so a recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's description, read from the live ScrollView
     * when state is saved and reapplied when the dialog is prepared again.
     */
    int trackInfoScrollY;
    /**
     * These strings hold the text the track info dialog shows; they are filled by fillTrackInfo or
     * the file and asset tag callback, saved in the instance state, and an empty or null value
     * hides that field's heading, rule and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being loaded while the progress dialog (id 3) is up; it is saved
     * as a Parcelable so loading can restart after recreation, and cleared when loading finishes,
     * fails or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata loader, kept so cancelling the progress dialog or destroying the
     * activity can cancel it; the callbacks set it back to null when they deliver a result.
     */
    TrackInfoTask metadataTask;
    /**
     * The last live stream URL whose metadata load reported error code -1 or -3; hasChangedHtml
     * compares against it so that URL is not fetched again. Written from the loader's onError and
     * read on the main thread, hence volatile.
     */
    volatile String lastBadHtml;

    /**
     * Last text put in the track title by setTrackTitle, kept even when the view is missing; the
     * Stopped handling, the now-playing handler and updateSeekBarAndControls compare it against
     * the no_track string, and it is saved across recreation.
     */
    private String statusText;

    /**
     * Guards onStart against binding twice and tells onStop whether unbindService is needed;
     * playTrack also binds when the service is not yet bound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getNameResId and it is passed to
     * AppInfo.getName when share text falls back to the app name.
     */
    int themeColor = -1;
    /**
     * Switches that decide which entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them; shareMenuVisible does the same for the toolbar share
     * action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Remember which sound type (1, 2 or 3) and which row a set-sound request is for while the
     * user is away at the write-settings screen or the permission prompt; -1 in either means no
     * request is pending.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Colors used to tint the control bar; applyToolbarTheme overwrites both in onCreate,
     * primaryColor for active controls and text and accentColor for inactive indicators.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Created on first use and then reused, so each new message from showToast updates and reshows
     * the same Toast.
     */
    private Toast toast = null;

    /**
     * Flipped on every blink tick so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so Runnables posted from the metadata loader
     * callbacks run on the UI thread where dialogs and fields can be touched.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, -1 when absent; it is used once,
     * either in refreshPlaylistAdapter or in onServiceConnected, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    // Receivers
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent launchIntent) {
            final String action = launchIntent.getAction();
            if (!"com.norterio.mckekeleutozen.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.norterio.mckekeleutozen.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    /**
     * Reacts to Audio538695_PlaylistManager results: LOADED and EXPANDED adopt the manager's
     * current playlist, NOT_LOADED falls back to rebuilding it with expandPlaylist, SAVED is
     * ignored, and ERROR stops the refresh spinner only when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent launchIntent) {
            final String action = launchIntent.getAction();

            if ("com.norterio.mckekeleutozen.Audio538695.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, because afterwards isSameAs
                // would compare against the new playlist. A service that holds no playlist at all
                // also counts, so it is handed the loaded one.
                final boolean serviceUsesPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                 audioService.getPlaylist().isSameAs(playlist));
                // The saved preferences, not the values stored in the playlist file, decide
                // shuffle and repeat, so the user's last choice wins over what was loaded.
                final Playlist.RepeatMode repeatMode = getRepeatModePref();
                final Playlist.ShuffleMode shuffleMode = getPlaylistModePref();

                // The manager hands its result over through a static field rather than the intent;
                // a null result leaves the current playlist and the screen untouched.
                final Playlist loadedPlaylist = Audio538695_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before the playlist is given to the adapter so that, when the service
                    // already plays the same playlist, the new copy's current index is moved to
                    // the service's playing item.
                    playlistChanged(playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // Writes the playlist back through the manager so the preference-based modes
                    // just applied are stored with it.
                    savePlaylist();

                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        // Every place in this class that hands the service a playlist also resets
                        // its startIndex to 0.
                        audioService.startIndex = 0;
                    }
                    updateSeekBarAndControls();

                    // If the service is paused on this playlist the current-time label starts
                    // blinking right away instead of waiting for the next Paused broadcast.
                    if (audioService != null &&
                            isServicePlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTrackTitleBlink();
                    }
                }
                return;
            } else if ("com.norterio.mckekeleutozen.Audio538695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded from disk, so the playlist is rebuilt from the resource
                // arrays; expandPlaylist also starts the refresh spinner, which the later EXPANDED
                // or ERROR broadcast stops.
                expandPlaylist();
                return;
            } else if ("com.norterio.mckekeleutozen.Audio538695.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for LOADED, except that the playlist is not saved here, because
                // expandPlaylist already asked the manager to save after expanding, and the
                // spinner is stopped even when no playlist came back.
                final boolean serviceUsesPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                 audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatModePref();
                final Playlist.ShuffleMode shuffleMode = getPlaylistModePref();

                final Playlist expandedPlaylist = Audio538695_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    playlistChanged(playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
                return;
            } else if ("com.norterio.mckekeleutozen.Audio538695.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else if ("com.norterio.mckekeleutozen.Audio538695.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The failure kind arrives as the name of a PlaylistStatus constant; without the
                // extra the broadcast is ignored, and valueOf throws for a name that matches no
                // constant.
                final String statusString =
                        launchIntent.getStringExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.STATUS");
                if (statusString == null) {
                    return;
                }

                final PlaylistStatus status =
                        PlaylistStatus.valueOf(statusString);

                switch (status) {
                    default:
                        return;

                    // Only an expansion failure has a visible effect, stopping the spinner that
                    // expandPlaylist started; load and save failures leave the screen as it is.
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        return;

                    case ERROR_LOADING:
                        return;

                    case ERROR_SAVING:
                        return;
                }
            }
        }
    }
    /**
     * Copies playback broadcasts from AudioService into the control bar; every broadcast is
     * ignored unless the service's playlist isSameAs this activity's, so playback started from
     * another playlist does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent launchIntent) {
            final String action = launchIntent.getAction();
            if (!isServicePlayingThisPlaylist()) {
                return;
            }

            if ("com.norterio.mckekeleutozen.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString =
                        launchIntent.getStringExtra("com.norterio.mckekeleutozen.extra.STATE");
                launchIntent.getIntExtra("com.norterio.mckekeleutozen.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold the exact name of a PlaybackState constant; valueOf
                // throws for anything else.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    default: {
                        break;
                    }

                    // Stopped resets position and buttons; the title is blanked only when it is
                    // not already the no_track text. For example, after "Song A" stops the title
                    // becomes "", but a no_track title stays as it is.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTrackTitleBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // While a track prepares, the title switches to the service's now-playing text
                    // and the pause button shows, and progress is zeroed because the new track's
                    // duration is not known yet.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTrackTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    case Playing: {
                        // updateSeekBarAndControls sets the seek bar maximum from the now-known
                        // duration and starts the once-a-second seekUpdater loop.
                        updateSeekBarAndControls();
                        updatePlayPauseButtons(true);
                        stopTrackTitleBlink();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        // The blink timer toggles the current-time label until a later Preparing,
                        // Playing or Stopped broadcast stops it.
                        startTrackTitleBlink();
                        break;
                    }
                }

                // Rows are re-bound after any state change so the list redraws against the new
                // playback state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.norterio.mckekeleutozen.broadcast.POSITION_CHANGED".equals(action)) {
                // The local copy of the field is checked once before use; onStop sets the field to
                // null.
                final SeekBar seekBar = Audio538695.this.seekBar;
                if (seekBar != null) {
                    // The position is shown on the seek bar and formatted with TimeFormatter, the
                    // same formatter used for the total time; for example a position of 65000 ends
                    // up as the bar's progress and as TimeFormatter.format(65000) in the label.
                    final int position =
                                launchIntent.getIntExtra("com.norterio.mckekeleutozen.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.norterio.mckekeleutozen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                           launchIntent.getStringExtra("com.norterio.mckekeleutozen.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no_track string; a real text is still blanked
                // when the service is stopped and the title is not already the placeholder, which
                // keeps the Stopped broadcast's blank title from being overwritten.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                           audioService.getState() ==
                                   AudioService.PlaybackState.Stopped &&
                           statusText != null &&
                           !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
                return;
            } else if ("com.norterio.mckekeleutozen.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else if ("com.norterio.mckekeleutozen.broadcast.ERROR".equals(action)) {
                // A service error replaces the title with the message; a broadcast without a
                // message leaves the title alone.
                final String errorMessage =
                    launchIntent.getStringExtra("com.norterio.mckekeleutozen.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent launchIntent) {
        }
    }
    /**
     * Runs on a background thread each time the cache service connects and reconciles every
     * playlist item's cache record with the files on disk and with what the playback service is
     * doing. It returns Boolean true when any record changed, so onPostExecute refreshes the list
     * only then. The activity field must be set before execute is called.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection just before execute; the task reads the activity's playlist and
         * service fields from its background thread.
         */
        Audio538695 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            boolean cacheChanged = false;

            // Both a playlist and a connected cache service are needed; otherwise nothing is
            // checked and false is returned.
            if (playlist != null && activity.audioCacheService != null) {
                // Cache enabled and prefetch settings are read once, so a change during the run
                // only takes effect on the next sync.
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoRefresh = CacheSettings.isPrefetchEnabled();

                if (audioService != null) {
                    // Playing states are only written when the service holds this same playlist;
                    // otherwise the comparison item is AudioItem.empty() and the service's item is
                    // never consulted.
                    final boolean mustUpdateStatus = playlist.isSameAs(audioService.getPlaylist());
                    final AudioItem nowPlayingItem = mustUpdateStatus ? audioService.getCurrentItem() : AudioItem.empty();

                    final int playlistSize = playlist.size();

                    // isCancelled is checked before each item, so onStop's cancel(true) ends the
                    // loop between items instead of after the whole playlist.
                    for (int i = 0; i < playlistSize && !isCancelled(); i = i + 1) {
                        final AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            final String itemUri = audioItem.uri;
                            final boolean isNowPlayingItem = audioItem.sameTrack(nowPlayingItem);

                            // Only items the cache service already knows are reconciled; unknown
                            // URIs are passed over.
                            if (activity.audioCacheService.isAvailable(itemUri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                // A record marked cached is unmarked when caching is off or its
                                // file is gone; a DOWNLOADED record becomes cached when its file
                                // exists and otherwise falls back to NONE. Each of these paths
                                // marks the run as changed.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(itemUri, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }

                                final CacheItem.CacheState cacheItemState = cacheItem.state;
                                // A QUEUED item is re-queued only with prefetch on and only when
                                // it is cacheable and not a live stream; a record still claiming
                                // PLAYING or STREAMING for an item that is not the service's
                                // current track is set to STOPPED.
                                if (autoRefresh && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheState.PLAYING ||
                                           cacheItemState == CacheItem.CacheState.STREAMING) &&
                                           (!mustUpdateStatus || !isNowPlayingItem)) {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused; a prepared but idle item keeps whatever
                            // status it had.
                            if (mustUpdateStatus && isNowPlayingItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only file availability is checked; continue skips
                    // an item whose cached file is still present, so it does not count as a
                    // change.
                    final int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i = i + 1) {
                        final AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            final String itemUri = audioItem.uri;
                            if (activity.audioCacheService.isAvailable(itemUri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(itemUri, false);
                                    cacheChanged = true;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; the list is refreshed only when the run was not cancelled, some
         * record changed and the RecyclerView still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            final Boolean b = (Boolean) result;
            if (isCancelled() || !b || activity.recyclerView == null) {
                return;
            }

            final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // Methods for/from SuperClass/Interfaces
    @Override
    protected void setContentView() {
        // The audio_main layout must supply the views looked up later: recycler, the
        // music_controls stub, contentAdLayout and the control ids.
        setContentView(R.layout.audio_main);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio538695_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent activities, read from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean isParentReachable() {
        // The parent counts as reachable only when the activity's theme matches "material".
        return toolbarThemePolicy.matchesTheme(this, "material");
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share action is pinned to the toolbar or removed, and the refresh item is kept only
        // when needRefreshAction is set. refreshMenuItem is captured here so startRefreshAnimation
        // has something to expand; a spinner that was requested before the menu existed starts
        // now.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that leave processed false are passed to the superclass's onOptionsItemSelected
        // after the switch.
        boolean processed = true;
        final int id = item.getItemId();
        switch(id) {
            case R.id.share: {
                String nowPlayingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null &&
                            trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getName(this, themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                return true;
            }

            case R.id.stop: {
                if (audioService != null) {
                    // The stop request goes through startService with the service's own stop
                    // action rather than a direct method call.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            }

            // The mode is applied, but processed stays false so the superclass also receives the
            // item afterwards.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            }

            // Repeat changes are only made when a playlist exists; without one the item goes to
            // the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            }

            case R.id.refresh: {
                // The scroll position and playback state are saved first, then the playlist is
                // rebuilt from resources by the manager, which also starts the refresh spinner.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(
                          this,
                          R.string.no_current_track,
                          Toast.LENGTH_LONG)
                      .show();
                break;
            }

            default: {
                processed = false;
                break;
            }
        }

        if (!processed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Before the menu opens, the submenu entries matching the saved preferences are checked;
        // for example a stored REPEAT_MODE of "ALL_TRACKS" checks repeat_mode_all, and any
        // unlisted mode checks repeat_mode_off.
        final MenuItem playlistModeItem = menu.findItem(R.id.shuffle_mode);
        if (playlistModeItem != null) {
            SubMenu subMenu = playlistModeItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getPlaylistModePref();
                final MenuItem shuffleModeItem;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleModeItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatModePref();
                final int menuItemId;
                switch (repeatMode) {
                    default:
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Private preference file holding PLAYLIST_MODE and REPEAT_MODE; it is a different file from
     * getPreferences, which holds the list scroll index and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.norterio.mckekeleutozen.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * Reads the stored shuffle mode name with SEQUENTIAL as its default; valueOf either returns a
     * constant or throws for an unknown name, so the playlist, service and SEQUENTIAL fallbacks
     * run only if getPrefs returns null.
     */
    private Playlist.ShuffleMode getPlaylistModePref() {
        final SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs
                    .getString("PLAYLIST_MODE",
                                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            } else {
                return Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    /**
     * Same scheme for the repeat mode with OFF as the default; a stored name that matches no
     * RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatModePref() {
        final SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs
                      .getString("REPEAT_MODE",
                                  Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            } else if (audioService != null) {
                return audioService.getRepeatMode();
            } else {
                return Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    /**
     * Chooses the repeat icon and its tint: OFF shows the plain repeat icon in the accent color,
     * ONE_TRACK the repeat-one icon in the primary color, and ALL_TRACKS the plain icon in the
     * primary color. The tint set at the end of the method decides the final look.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatModeView =
            (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeView != null) {
            int colorId;

            switch (repeatMode) {
                case OFF: {
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorId = accentColor;
                    break;
                }

                case ONE_TRACK: {
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorId = primaryColor;
                    break;
                }

                case ALL_TRACKS: {
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorId = primaryColor;
                    break;
                }

                default: {
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeatModeView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * SHUFFLE tints the button with the primary color; SEQUENTIAL sets the shuffle icon and the
     * accent color, so an active mode reads as highlighted.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleModeButton =
            (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null) {
            int colorId;
            switch (shuffleMode) {
                case SHUFFLE:
                    colorId = primaryColor;
                    break;

                case SEQUENTIAL:
                    shuffleModeButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorId = accentColor;
                    break;
                default:
                    shuffleModeButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleModeButton.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Applies the mode to the local playlist, to the service's playlist, to the indicator and to
     * the preferences, in that order. The local playlist is shuffled at once, while the service's
     * playlist is shuffled only when there is no local playlist or hasSameOrder reports a
     * different order, so a service list already in the local order is left as it is.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getPlaylistModePref call sees the new
                // value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * The service is told first so playback follows the new repeat mode immediately; the local
     * playlist, the indicator and the REPEAT_MODE preference follow.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Both indicators are redrawn from the saved preferences rather than from either playlist.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistModePref());
        updateRepeatIndicator(getRepeatModePref());
    }
    /**
     * Null or empty messages are ignored; otherwise the shared Toast gets the new text and is
     * shown again.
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
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which argument, while
        // the cancel listener covers dismissal by back press or outside touch.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AdManager.load();
    }
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int contentColor) {
        // A background color of -1 is skipped, leaving the control bar's color unchanged; the
        // content color is applied in either case.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);

            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(contentColor);
    }
    @Override
    public void onSaveInstanceState(Bundle state) {
        // Saves enough to recreate the track info state: the item still loading, the open dialog
        // with its scroll offset, and every field the dialog shows, plus the spinner, refresh and
        // expandable flags and the title text.
        super.onSaveInstanceState(state);

        if (pendingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        // The key names here must match the ones onCreate reads back, including "LastBad7Html".
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo &&
                trackInfoView != null) {
            // The scroll offset is read from the live ScrollView only while the dialog is open;
            // otherwise the last stored offset is not written.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // The saved values are read back in onCreate rather than here.
        super.onRestoreInstanceState(state);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the control bar is inflated and wired before the list is set up, saved
        // state is restored before the playlist is requested, and the toolbar colors are applied
        // last so they reach the inflated controls.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio538695_activity_title);

        ViewStub controlsStub = (ViewStub)
                                        findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // The music_controls stub is replaced by the music_controls layout; NO_ID leaves the
            // inflated root with its own id instead of assigning one.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each control's click lands in onClick, which tells them apart by view id.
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

        ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null) {
            shuffleModeButton.setOnClickListener(this);
        }

        ImageButton repeatModeButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null) {
            repeatModeButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so RecyclerView can skip relayout when
        // rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getNameResId(this);
        }

        // true when a track info dialog was showing or being loaded before recreation
        boolean restoringTrackInfo;

        if (savedInstanceState != null) {
            // Track info counts as being restored when the dialog was open or when an item was
            // still loading; in that case the playlist load below uses a maximum age of 0.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title text is put back at once so the control bar is not blank until the
            // service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // A non-negative AutoPlayTrack extra asks for that row to start as soon as both the
            // playlist and the service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not already loading, an expandable playlist is requested from it and
        // a fixed one is built right here.
        if (!Audio538695_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                Playlist.isExpandable(this,
                                      R.array.Audio538695_track_types,
                                      R.array.Audio538695_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // 86400000 ms is 24 hours; that value goes to the manager as MAX_AGE_MILLISECS on
                // a normal start, and 0 is sent when track info is being restored.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;

                final Intent playlistManagerIntent = new Intent("com.norterio.mckekeleutozen.Audio538695.PlaylistManager.action.LOAD", null,
                                                                    this, Audio538695_PlaylistManager.class);
                playlistManagerIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME", "Audio538695_playlist.json");
                playlistManagerIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                // The result comes back later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
                // broadcast, handled once onStart has registered the receiver.
                startService(playlistManagerIntent);
            } else {
                // A non-expandable playlist is built synchronously from the file, title,
                // description and type arrays, with the same folder, preference modes and
                // class-name id that expandPlaylist uses.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio538695/playlist_980010_245788_538695";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                                R.array.Audio538695_track_files,
                                R.array.Audio538695_track_titles,
                                R.array.Audio538695_track_descriptions,
                                R.array.Audio538695_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistModePref();
                resourceBuilder.repeatMode = getRepeatModePref();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already busy, for example for an activity recreated mid-load: the
            // flags are recomputed only on a fresh start, and the spinner restarts if the manager
            // is expanding, while the playlist arrives through the receiver's broadcasts.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                            R.array.Audio538695_track_types,
                                                            R.array.Audio538695_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio538695_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.load();

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the content color from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }
    // Dialog ids: 2 is the track info dialog, 3 the progress shown while track info loads
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // Dialog 2 is built once with the track_info layout and filled in onPrepareDialog; dialog
        // 3 is an indeterminate progress dialog whose preparation starts the metadata load.
        switch (dialogId) {
            case 2: {
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this)
                                                  .inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                               .setTitle(R.string.track_info_dialog_title)
                               .setView(trackInfoView)
                               .setPositiveButton(android.R.string.ok,
                                       new DialogInterface.OnClickListener() {
                                           @Override
                                           public void onClick(DialogInterface dialog, int which) {
                                               // Both the OK button and a cancel clear
                                               // showingTrackInfo, so a recreated activity does not
                                               // reopen a dialog the user closed.
                                               showingTrackInfo = false;
                                           }
                                       })
                               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                              @Override
                                              public void onCancel(final DialogInterface dialog) {
                                                  showingTrackInfo = false;
                                              }
                                          })
                               .create();
            }

            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                // Cancelling the progress dialog aborts the running loader,
                                // forgets the pending item and removes the managed dialog; with no
                                // loader running, the cancel leaves these fields as they are.
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;

                                    pendingTrackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                return dialog;
            }

            default:
                return super.onCreateDialog(dialogId);
        }
    }
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // onPrepareDialog runs on every showDialog call, so dialog 2 is refilled from the fields
        // each time and dialog 3 starts a fresh load each time.
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case 2: {
                // Each field's heading, divider and text share one visibility, so an empty or null
                // value hides all three; a missing title shows track_has_no_title instead.
                if (showingTrackInfo &&
                        trackInfoView != null) {
                    int visibility;

                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String value = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                           trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(value);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    visibility = trackInfoArtist != null && trackInfoArtist.length() > 0 ?
                                        View.VISIBLE : View.GONE;
                    if (artistHeading != null) {
                        artistHeading.setVisibility(visibility);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(visibility);
                    }
                    if (artistText != null) {
                        if (visibility == View.VISIBLE) {
                            artistText.setText(trackInfoArtist);
                        }
                        artistText.setVisibility(visibility);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    visibility = trackInfoAlbum != null && trackInfoAlbum.length() > 0 ?
                                        View.VISIBLE : View.GONE;
                    if (albumHeading != null) {
                        albumHeading.setVisibility(visibility);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(visibility);
                    }
                    if (albumText != null) {
                        if (visibility == View.VISIBLE) {
                            albumText.setText(trackInfoAlbum);
                        }
                        albumText.setVisibility(visibility);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    visibility = trackInfoYear != null && trackInfoYear.length() > 0 ?
                                        View.VISIBLE : View.GONE;
                    if (yearHeading != null) {
                        yearHeading.setVisibility(visibility);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(visibility);
                    }
                    if (yearText != null) {
                        if (visibility == View.VISIBLE) {
                            yearText.setText(trackInfoYear);
                        }
                        yearText.setVisibility(visibility);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    visibility = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ?
                                        View.VISIBLE : View.GONE;
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(visibility);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(visibility);
                    }
                    if (shoutcastText != null) {
                        if (visibility == View.VISIBLE) {
                            shoutcastText.setText(trackInfoShoutcast);
                        }
                        shoutcastText.setVisibility(visibility);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog's content has
                                // been laid out and the ScrollView knows its height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case 3: {
                // The loader depends on the item: live streams use MetadataLoadTask on the URL,
                // asset items use AssetMetadataTask on an opened file descriptor, and other items
                // use FileMetadataTask on the URI.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A URL equal to lastBadHtml, or a null URL, is not fetched again and the
                        // dialog opens at once with empty metadata.
                        if (hasChangedHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            final MetadataLoadTask.AudioListener listener = new MetadataLoadTask.AudioListener() {
                                @Override
                                public void onMetadataLoaded(TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                                // Error codes -1 and -3 record the URL in lastBadHtml; other codes
                                // leave it unchanged.
                                @Override public void onError(String url, int code) { if (code == -1 || code == -3) lastBadHtml = url; }
                            };
                            final MetadataLoadTask task = new MetadataLoadTask(listener);
                            metadataTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        final InfoCallback listener = new InfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo tags) {
                                // Loader state is cleared right away, and the dialog swap is
                                // posted to mainHandler so it happens on the UI thread.
                                metadataTask = null;
                                pendingTrackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            // The tag title is used only when present and
                                            // non-empty, otherwise the playlist title; null tags
                                            // leave artist, album and year empty. The description
                                            // always comes from the playlist item.
                                            trackInfoTitle = tags != null && tags.title != null && tags.title.length() > 0 ?
                                                                tags.title : item.title;
                                            trackInfoArtist = tags != null ? tags.artist : "";
                                            trackInfoAlbum = tags != null ? tags.album : "";
                                            trackInfoYear = tags != null ? tags.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            final AssetMetadataTask task = new AssetMetadataTask(listener);
                            metadataTask = task;
                            try {
                                String assetPath = item.uri;
                                // Asset paths are relative to the playlist folder; for example
                                // folder "Audio538695/playlist_980010_245788_538695" and uri
                                // "track1.mp3" open
                                // "Audio538695/playlist_980010_245788_538695/track1.mp3".
                                final String folder = playlist != null ? playlist.folder : null;
                                if (folder != null &&
                                        !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }

                                // openFd throws IOException when the asset does not exist; the
                                // catch then clears the loader state and shows the dialog with
                                // empty metadata.
                                task.execute(getAssets().openFd(assetPath));
                            } catch (IOException ioException) {
                                ioException.printStackTrace();

                                metadataTask = null;

                                pendingTrackInfoItem = null;

                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            final FileMetadataTask task = new FileMetadataTask(listener);
                            metadataTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item there is nothing to load, so the progress dialog is
                    // removed on the next pass of the main loop.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }
    @Override
    protected void onDestroy() {
        // A loader still running is cancelled so its callback cannot touch dialogs of a destroyed
        // activity; the service reference is dropped here, while unbinding already happened in
        // onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;

        this.audioService = null;

        super.onDestroy();
    }
    @Override
    protected void onStop() {
        // Undoes what onStart set up: saves an expandable playlist unless a save is already
        // running, cancels the cache sync, unbinds both services and unregisters the three
        // receivers.
        super.onStop();

        if (playlistExpandable &&
                !Audio538695_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The binding flag is included so that a bind started but not yet connected is also
        // released.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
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

        // Clearing the cached title view makes the next updateSeekBarAndControls take the title
        // from the service again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
        }
    }
    @Override
    protected void onStart() {
        // Binds both services and registers the receivers each time the activity becomes visible;
        // onStop undoes all of it. The final updateSeekBarAndControls shows the disabled, no-track
        // state until a service reference exists.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound &&
                !serviceBinding) {
            // The binding flag is set before bindService so a second onStart, or onStop, sees the
            // request in flight.
            serviceBinding = true;
            final Intent intent =
                new Intent(
                        "com.norterio.mckekeleutozen.audio.action.START",
                        null,
                        this,
                        AudioService.class);
            intent.putExtra("com.norterio.mckekeleutozen.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache bind is guarded only by cacheServiceBound, so it is requested again whenever
        // the previous bind has not completed.
        if (!cacheServiceBound) {
            cacheServiceBinding = true;
            bindService(new Intent("com.norterio.mckekeleutozen.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when onStop has cleared them, so each start registers exactly
        // one instance of each.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.norterio.mckekeleutozen.broadcast.STATE_CHANGED");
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
            IntentFilter intentFilter =
                new IntentFilter("com.norterio.mckekeleutozen.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.norterio.mckekeleutozen.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.norterio.mckekeleutozen.Audio538695.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.norterio.mckekeleutozen.Audio538695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.norterio.mckekeleutozen.Audio538695.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.norterio.mckekeleutozen.Audio538695.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.norterio.mckekeleutozen.Audio538695.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateSeekBarAndControls();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list scroll position and the playback state each time the activity leaves the
        // foreground.
        savePlaybackState();

        retainingInstance = false;
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state; onPause sets the flag
        // back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    private void savePlaylist() {
        // The playlist is handed to the manager through the static setCurrentPlaylist before the
        // SAVE request starts; the request names Audio538695_playlist.json as its file.
        final Intent managerIntent =
            new Intent("com.norterio.mckekeleutozen.Audio538695.PlaylistManager.action.SAVE",
                    null, this, Audio538695_PlaylistManager.class);
        managerIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME", "Audio538695_playlist.json");
        Audio538695_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }
    private void expandPlaylist() {
        // Rebuilds the playlist from the resource arrays inside the manager. A builder carrying
        // only the folder, preference modes and class-name id is published as the current
        // playlist, the array resource ids travel in the intent, and SAVE_AFTER_EXPANDING asks for
        // the result to be saved. The answer comes back as PLAYLIST_EXPANDED or ERROR.
        final Intent managerIntent =
            new Intent("com.norterio.mckekeleutozen.Audio538695.PlaylistManager.action.EXPAND",
                    null, getApplicationContext(), Audio538695_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio538695/playlist_980010_245788_538695";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistModePref();
        builder.repeatMode = getRepeatModePref();
        builder.id = getClass().getName();
        Audio538695_PlaylistManager.setCurrentPlaylist(builder.build());
        managerIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio538695_track_files);
        managerIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio538695_track_titles);
        managerIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio538695_track_descriptions);
        managerIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio538695_track_types);
        managerIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME", "Audio538695_playlist.json");
        managerIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);
        startRefreshAnimation();
    }
    /**
     * Without the menu item the request is remembered in refreshAnimating, and onCreateOptionsMenu
     * calls this again once the item exists.
     */
    void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // remembered until the options menu provides the refresh item
            pending = true;
        }
        refreshAnimating = pending;
    }
    /**
     * Collapses the refresh action if the menu exists and clears the pending flag either way.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }
    /**
     * Stores the first fully visible row (0 when none is) as listIndex, plus the playlist's
     * playback state name and current index, in the activity's own preferences;
     * refreshPlaylistAdapter scrolls back to listIndex.
     */
    void savePlaybackState() {
        if (layoutManager != null) {
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == RecyclerView.NO_POSITION) {
                scrollPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.norterio.mckekeleutozen.extra.TRACK_INDEX", playlist != null ?
                                                                   playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.norterio.mckekeleutozen.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isServicePlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, each step announced with a toast.
                final Playlist.ShuffleMode shuffleMode = getPlaylistModePref();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = getRepeatModePref();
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
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        final Playlist currentPlaylist = playlist;
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            final AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6,
                         position,
                         0,
                         R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled &&
                    hasTelephony()) {
                menu.add(1,
                         position,
                         0,
                         R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                   menu.add(2,
                            position,
                            0,
                            R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                   menu.add(3,
                            position,
                            0,
                            R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4,
                         position,
                         0,
                         R.string.audio_context_menu_share);
            }
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int listPosition;
        // The item id carries the row position set in onCreateContextMenu; -1 means the item did
        // not come from a row menu and goes to the superclass.
        listPosition = item.getItemId();

        if (listPosition == -1) {
            return super.onContextItemSelected(item);
        }

        boolean processed = false;
        switch (item.getGroupId()) {
            // track info
            case 6: {
                // Track info sets the pending item and shows the progress dialog; the actual load
                // starts in onPrepareDialog case 3.
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(listPosition);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        pendingTrackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // ringtone
            case 1: {
                // Setting a sound needs permission to write system settings first, then storage
                // permission; the group number 1, 2 or 3 is carried through both prompts as the
                // request type.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, listPosition);
                    } else {
                        requestWriteSettingsPermission(1, listPosition);
                    }
                    return true;
                }
                break;
            }

            // notification sound
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, listPosition);
                    } else {
                        requestWriteSettingsPermission(2, listPosition);
                    }
                    return true;
                }
                break;
            }

            // alarm sound
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, listPosition);
                    } else {
                        requestWriteSettingsPermission(3, listPosition);
                    }
                    return true;
                }
                break;
            }

            // share
            case 4: {
                // The selected row, not the playing track, is shared; an empty description falls
                // back to the app name.
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(listPosition);
                        if (selectedItem != null) {
                            String shareText = buildNowPlayingText(selectedItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }

            case 11: {
                if (playlist != null) {
                    final AudioItem selectedItem =
                            playlist.getItem(listPosition);
                    if (selectedItem != null &&
                            selectedItem.isCacheable() &&
                            !selectedItem.type.isLiveStream()) {
                        // Builds a PLAY intent for the row wrapped in a PendingIntent, plus a
                        // second PendingIntent that reloads Audio538695_playlist.json, so the
                        // cache service can start playback once the download completes. Each
                        // PendingIntent gets its own RequestCodes.next value, which keeps them
                        // distinct.
                        final int requestCode =
                                RequestCodes.next();
                        final Playlist itemPlaylist =
                                playlist;
                        final String itemTitle =
                                selectedItem.title;
                        final Intent playIntent =
                                new Intent(
                                        "com.norterio.mckekeleutozen.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);

                        playIntent.putExtra("com.norterio.mckekeleutozen.extra.TRACK_INDEX", listPosition);
                        playIntent.putExtra("com.norterio.mckekeleutozen.extra.PLAYER_TYPE", 0);
                        if (itemPlaylist != null) {
                            playIntent.putExtra("com.norterio.mckekeleutozen.extra.PLAYLIST_ID", itemPlaylist.id);
                        }
                        playIntent.putExtra("com.norterio.mckekeleutozen.extra.PLAYLIST_MANAGER_PREFIX",
                                              Audio538695_PlaylistManager.getPackagePrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.norterio.mckekeleutozen.extra.TITLE", itemTitle);
                        }
                        Intent playlistLoadIntent =
                                Audio538695_PlaylistManager
                                    .createLoadIntent(this, "Audio538695_playlist.json");
                        playIntent
                            .putExtra(
                                "com.norterio.mckekeleutozen.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this, RequestCodes.next(), playlistLoadIntent, 0));

                        PendingIntent autoPlayIntent =
                                PendingIntent.getService(
                                        this,
                                        requestCode,
                                        playIntent,
                                        0);
                        if (autoPlayIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise the same request is sent as a DOWNLOAD intent with the
                            // autoplay PendingIntent attached.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent =
                                    new Intent(
                                            "com.norterio.mckekeleutozen.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                downloadIntent.putExtra("com.norterio.mckekeleutozen.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.norterio.mckekeleutozen.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.norterio.mckekeleutozen.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            processed = true;
                        } else {
                            Toast.makeText(this,
                                      R.string.error_unable_to_start_audio_service,
                                      Toast.LENGTH_LONG)
                                  .show();
                            return true;
                        }
                    }
                }
                break;
            }

            case 12: {
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(listPosition);
                    if (selectedItem != null &&
                            selectedItem.isCacheable() &&
                            !selectedItem.type.isLiveStream()) {
                        // Queueing a download uses the bound service when available and a DOWNLOAD
                        // intent with AUTOPLAY false otherwise; live streams and non-cacheable
                        // items are ignored.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(selectedItem.uri);
                            return true;
                        }
                        Intent downloadIntent =
                            new Intent("com.norterio.mckekeleutozen.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                        downloadIntent.putExtra("com.norterio.mckekeleutozen.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("com.norterio.mckekeleutozen.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }

            case 13: {
                if (playlist != null && audioCacheService != null) {
                    final AudioItem selectedItem =
                            playlist.getItem(listPosition);
                    if (selectedItem != null) {
                        // Cancelling needs the bound cache service; without it the action falls
                        // through and still returns true.
                        audioCacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                break;
            }

            case 14:
            case 15: {
                // Groups 14 and 15 both start the selected row, just as a tap on the row does.
                playTrack(listPosition);
                processed = true;
                break;
            }

            case 16: {
                // Pause and stop act only when the service holds this playlist and the selected
                // row is its current track; otherwise nothing is sent.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(listPosition)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent pauseIntent =
                        new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            }

            case 17: {
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(listPosition)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent stopIntent =
                        new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            }

            case 18: {
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    // Resetting rewinds the service to 0 when the row is the track being played
                    // and sets the row's stored progress to 0 in the cache; the list is redrawn
                    // when either happened.
                    final boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(listPosition);
                    if (isPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(
                                playlist.getUri(listPosition),
                                0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(
                            playlist.getUri(listPosition),
                            0);
                        reset = true;
                    }

                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            case 19: {
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(listPosition);
                    if (selectedItem != null) {
                        // Deleting the cached file uses the bound service when available and a
                        // DELETE intent naming the row's URI otherwise.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(selectedItem.uri);
                            return true;
                        }
                        Intent deleteIntent =
                            new Intent("com.norterio.mckekeleutozen.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                        deleteIntent.putExtra("com.norterio.mckekeleutozen.extra.FROM_URI", selectedItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        if (processed) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }

        // Every group case, acted on or not, reports the item as consumed; only the default case
        // defers to the superclass.
        return true;
    }
    @Override
    public final void onItemClick(int listPosition) {
        // Negative positions, such as a tap that resolved to no row, are ignored.
        if (listPosition < 0) {
            return;
        }

        playTrack(listPosition);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }
    /**
     * The local index moves even without a service, but playback starts only when the adapter has
     * an item at that position and the service is connected. A first tap before binding completes
     * also binds with the play intent.
     */
    private void playTrack(int id) {
        if (playlist != null) {
            playlist.setCurrentIndex(id);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ?
                                        adapter.getItem(id) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.norterio.mckekeleutozen.extra.TRACK_INDEX", id);
            startService(intent);

            // Clearing the cached title view makes updateSeekBarAndControls take the new track's
            // title from the service.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarAndControls();
            }
        }
    }
    /**
     * Creates the adapter on first use or swaps its playlist, then scrolls to the saved listIndex.
     * With both a playlist and a service, a pending autoplay starts when the service is stopped,
     * or paused on a different playlist; for example AutoPlayTrack 3 with a stopped service plays
     * row 3 and resets autoPlayTrack to -1.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio538695));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int startPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(startPosition);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isPlayingPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isPlayingPlaylist) {
                    playTrack(0);
                }
            } else {
                // Without any autoplay request nothing else happens, and autoPlayPending is left
                // as it is.
                return;
            }
            autoPlayPending = false;
        }
    }
    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the playing track
     * selected. When the service holds a playlist that differs from the current one and is not the
     * same playlist as the new one, the method returns and the service keeps its own.
     */
    private void playlistChanged(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when it still points at the
                    // service's current item; otherwise the item is searched in the new playlist,
                    // first by item and then by URI. For example, when the current item moved from
                    // row 2 to row 5, indexOf finds 5 and the new playlist's current index becomes
                    // 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state so the list can show it
                // correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
    /**
     * Maps the sound type codes 1, 2 and 4 to their display labels for error messages; any other
     * code throws IllegalArgumentException.
     */
    private String getSetTypeLabel(int type) {
        final int id;
        switch (type) {
            case 4: {
                id = R.string.alarm_sound;
                break;
            }

            case 2: {
                id = R.string.notification_sound;
                break;
            }

            case 1: {
                id = R.string.ringtone;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(id);
    }
    /**
     * Requires mounted external storage, a valid row and an item that is not a live stream, and
     * type 1 additionally requires telephony. The work is then passed to SetRingtoneService with
     * the item, the playlist folder and the type, and its result comes back as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setRingtoneFromPlaylist(int itemPlaylistId, int type) {
        final boolean sdCard = Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
        if (sdCard) {
            if (playlist != null) {
                final AudioItem item;
                if (playlist.isValidIndex(itemPlaylistId)) {
                    item = playlist.getItem(itemPlaylistId);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                                    getSetTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (hasTelephony() || type != 1) {
                        final Intent actionIntent = new Intent(this, SetRingtoneService.class);
                        actionIntent.putExtra("com.norterio.mckekeleutozen.SetRingtoneService.AUDIO_ITEM", item);
                        actionIntent.putExtra("com.norterio.mckekeleutozen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        actionIntent.putExtra("com.norterio.mckekeleutozen.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(actionIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(
                              this,
                              R.string.error_could_not_get_selected_item,
                              Toast.LENGTH_LONG)
                          .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                                        getSetTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }
    private void fillTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        String infoStats;
        // Live stream metadata puts the song title under the stream title with a blank line
        // between them, and builds a stats block of status, listeners, peak, maximum and bitrate
        // lines. For example stream "Radio" playing "Song" gets the title "Radio", blank line,
        // "Song".
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                                (item.title + newLine + newLine + metadata.getSongTitle()) : item.title;
            int stringId = metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            infoStats = getString(stringId) +
                                      newLine +
                                      getString(R.string.metadata_current_listeners,
                                                 metadata.currentListeners,
                                                 metadata.uniqueListeners) +
                                      newLine +
                                      getString(R.string.metadata_peak_listeners,
                                                 metadata.peakListeners) +
                                      newLine +
                                      getString(R.string.metadata_max_listeners,
                                                 metadata.maxListeners) +
                                      newLine +
                                      getString(R.string.metadata_bitrate,
                                                 metadata.bitrate);
        } else {
            // Without metadata only the playlist title and description are shown; artist, album,
            // year and stats are cleared.
            trackInfoTitle = item.title;
            infoStats = "";
        }
        trackInfoShoutcast = infoStats;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    void showTrackInfo(
                                  final AudioItem item, final TrackMetadata metadata) {
        // Loader state is cleared immediately, and the dialog switch is posted to mainHandler so
        // it runs on the UI thread whatever thread delivered the metadata.
        metadataTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }
    /**
     * True only for a non-null URL that differs from the last failed one; for example a null URL
     * gives false, so its item opens with empty metadata.
     */
    private boolean hasChangedHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }
    /**
     * Joins whichever of artist, album and year are present in parentheses after the title and
     * appends the URI for remote items; with no title the URI alone is used. For example title
     * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". The result is always
     * wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem selectedItem) {
        String playingText = "";
        if (selectedItem != null) {
            String title = selectedItem.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist = selectedItem.artist != null &&
                                    selectedItem.artist.length() > 0;
                boolean hasAlbum = selectedItem.album != null &&
                                   selectedItem.album.length() > 0;
                boolean hasYear = selectedItem.year != null &&
                                  selectedItem.year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + selectedItem.artist;
                        if (hasAlbum) {
                            title = title + ", " + selectedItem.album;
                        }
                        if (hasYear) {
                            title = title + ", " + selectedItem.year;
                        }
                    } else if (hasAlbum) {
                        title = title + selectedItem.album;
                        if (hasYear) {
                            title = title + ", " + selectedItem.year;
                        }
                    } else if (hasYear) {
                        title = title + selectedItem.year;
                    }
                    title = title + ")";
                }
                if (selectedItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + selectedItem.uri;
                    playingText = title;
                } else {
                    playingText = title;
                }
            } else {
                title = selectedItem.uri;
                if (title != null && title.length() > 0) {
                    playingText = selectedItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, playingText);
    }
    private boolean hasTelephony() {
        // A missing TelephonyManager also counts as telephony; only an explicit PHONE_TYPE_NONE
        // returns false.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ||
               tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    private boolean canWriteSettings() {
        // Writing system settings needs a runtime grant only from Android 6.0 (API 23) on; earlier
        // versions always return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }
    private boolean isServicePlayingThisPlaylist() {
        // Compares playlists only: true whenever the service holds a playlist isSameAs the local
        // one, whether it is playing, paused or stopped.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
    private boolean isCachedFileAvailable(String fileName) {
        // A cached file counts only when the cache service is bound, the name is non-empty and the
        // file exists at the path the cache service gives for that name.
        return audioCacheService != null &&
               fileName != null &&
               fileName.length() > 0 &&
               new File(audioCacheService.getFilePath(fileName)).exists();
    }
    private void requestWriteSettingsPermission(final int type,
                                                final int itemPlaylistId) {
        // The pending type and row are stored first so onActivityResult can resume the request
        // after the settings screen.
        pendingRequestType = type;
        pendingRequestTrack = itemPlaylistId;

        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        default: {
                            pendingRequestType = -1;
                            pendingRequestTrack = -1;
                            break;
                        }

                        case DialogInterface.BUTTON_POSITIVE: {
                            // OK opens the system screen for this package's write-settings
                            // permission with request code 50; any other button clears the pending
                            // request.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.norterio.mckekeleutozen"));

                            startActivityForResult(intent, 50);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingRequestType = -1;
                            pendingRequestTrack = -1;
                            break;
                        }
                    }
                }
            };

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingRequestTrack = -1;
                }
            };

        showConfirmDialog(
                getString(R.string.write_settings_permission_request), listener, cancelListener);
    }
    @Override
    protected void onActivityResult(final int requestCode,
                                       final int resultCode,
                                       final Intent data) {
        // Request code 50 is the return from the write-settings screen: if writing is now allowed
        // the stored request resumes with the storage permission step, and if not it is dropped.
        switch (requestCode) {
            // returning from the write settings screen
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 &&
                            pendingRequestTrack != -1) {
                        requestRingtonePermission(pendingRequestType,
                                                   pendingRequestTrack);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingRequestTrack = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    // type 1, 2 and 3 set a ringtone, notification sound and alarm sound
    private void requestRingtonePermission(final int type,
                                             final int listPosition) {
        // The pending type and row are stored so onRequestPermissionsResult can find them; the
        // permission request code is the type itself (1, 2 or 3). Without storage permission a
        // rationale dialog or the system prompt is shown and the method returns.
        pendingRequestType = type;
        pendingRequestTrack = listPosition;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(
                            this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                default: {
                                    pendingRequestType = -1;
                                    pendingRequestTrack = -1;
                                    break;
                                }

                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat
                                        .requestPermissions(
                                            Audio538695.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRequestType);
                                    break;
                                }

                                case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingRequestType = -1;
                                    pendingRequestTrack = -1;
                                    break;
                                }
                            }
                        }
                    };

                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingRequestTrack = -1;
                        }
                    };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                                       listener,
                                       cancelListener);
                return;
            }
            ActivityCompat
                .requestPermissions(
                    this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
            return;
        }

        // The menu type is translated to the setRingtoneFromPlaylist code: 1 ringtone, 2
        // notification, 3 becomes 4 for the alarm. The pending request is cleared afterwards.
        switch (type) {
            case 1:
                setRingtoneFromPlaylist(listPosition, 1);
                break;

            case 2:
                setRingtoneFromPlaylist(listPosition, 2);
                break;

            case 3:
                setRingtoneFromPlaylist(listPosition, 4);
                break;

            default:
                break;
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                               String permissions[],
                                               int[] grantResults) {
        // The request code is the sound type passed to requestPermissions, mapped the same way as
        // in requestRingtonePermission (3 becomes 4); a denial does nothing, and the pending
        // request is cleared in every case.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingRequestTrack, 1);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingRequestTrack, 2);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingRequestTrack, 4);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }
    private static String getAnalyticsEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }
    private void applyToolbarTheme(int contentColor) {
        // -1 asks for the content color to come from the toolbar_theme attribute's primary text
        // color; if that attribute is missing, primaryColor keeps its previous value. The accent
        // color is the theme's inactive variant of the primary color, or the primary color itself
        // without a theme.
        if (contentColor == -1) {
            final int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                contentColor =
                    ThemeUtils.getPrimaryTextColor(ThemeUtils.loadTheme(this, themeId));
                primaryColor = contentColor;
            }
        } else {
            primaryColor = contentColor;
        }
        accentColor = primaryColor;
        final int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor =
                ThemeUtils.getInactiveColor(ThemeUtils.loadTheme(this, themeId), primaryColor);
        }
        // Active controls and the time and title texts get the primary color, while the shuffle
        // and repeat indicators get the accent color; updateRepeatIndicator and
        // updateShuffleIndicator re-tint those two later by mode.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle =
            (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat =
            (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button appears only when playing and the service holds this playlist; in every
        // other case the play button is shown.
        final boolean showPause = playing && isServicePlayingThisPlaylist();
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
    private void setTotalTime(String text) {
        // Each setter looks its view up on first use and keeps it; a layout without the view makes
        // the call a no-op.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    private void setTrackTitle(String text) {
        // statusText is updated even when the title view is missing, so saved state and the
        // no_track comparisons still see the latest text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
    private void startTrackTitleBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }
    void stopTrackTitleBlink() {
        // Stopping requires the current-time view; the label is forced visible so it does not stay
        // hidden from a blink tick that left it invisible.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    private void updateSeekBarAndControls() {
        // The seek bar is looked up again on every call, because onStop clears the field. With the
        // service on this playlist the bar is enabled and synced; otherwise every control returns
        // to the no-track state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the current one only when there is no cached
                    // title view, no status text, or only the no_track placeholder, so an error
                    // message already shown is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getCurrentPosition();
                    String positionText;
                    // A position of -1 is shown as 0 and "0:00"; the same holds for the total
                    // time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);
                    final int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the seekUpdater loop one second later; it keeps rescheduling
                        // itself while the service is playing.
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek the service, and only while it holds this playlist;
                // progress set from code does not seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTrackTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; playback controls and mode indicators
            // are refreshed as soon as it connects.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateSeekBarAndControls();
            if (audioService != null && isServicePlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startTrackTitleBlink();
            }

            if (playlist != null && audioService != null) {
                final Playlist audioServicePlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty playlist that isSameAs the local one,
                // the activity adopts the service's object so both share one list; when the
                // service has none or an empty one, it is given the local playlist.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    boolean samePlaylist = playlist.isSameAs(audioServicePlaylist);
                    if (samePlaylist) {
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // An AutoPlayTrack request starts when the service is stopped, or paused on
                // another playlist, and is consumed either way; for example with the service
                // paused on this same playlist, the request is dropped and playback stays paused.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // On connection the cache service is pointed at its data files and CacheSyncTask is
            // started to reconcile the playlist's cache records.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfAvailable("Audio538695_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio538695.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;

            pendingStatus = null;
        }
    };
    /**
     * Each tick flips the current-time label between visible and invisible; startTrackTitleBlink
     * and stopTrackTitleBlink control it, and the tick interval belongs to BlinkTimer.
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
    /**
     * Moves the seek bar and time label to the service position once a second while the service is
     * playing; a position of -1 shows "0:00". The loop ends on its own when playback stops or the
     * seek bar is gone.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                final int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(
                                       currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000L);
                }
            }
        }
    };
}
