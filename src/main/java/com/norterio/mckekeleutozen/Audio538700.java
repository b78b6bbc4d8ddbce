/*
 * Drives an Android screen that lists a playlist of audio tracks and controls playback through a
 * bound AudioService, with a bound AudioCacheService tracking downloaded copies. onCreate either
 * builds the playlist synchronously or asks Audio538700_PlaylistManager to load or expand it, and
 * that manager's broadcasts later replace the playlist field. onStart binds both services and
 * registers local broadcast receivers, and onStop undoes each step. Playback reaches the UI
 * through AudioServiceReceiver broadcasts and a one-second progress poll, while track-info,
 * ringtone-permission and share flows start from the context and options menus. Shuffle and repeat
 * modes persist in shared preferences and are applied to both the local and the service playlist.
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
import android.graphics.drawable.Drawable;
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
 * Registered as the adapter's item-click and context-menu listener in refreshPlaylistAdapter, and
 * as the click listener of every control button, so onItemClick, onCreateContextMenu and
 * onClick(View) all land here.
 */
public class Audio538700 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultFlag = true;
    private static AndromoActivity.ToolbarThemePolicy themeHelper = new AndromoActivity.ToolbarThemePolicy();
    /**
     * Lowercases "Audio" and appends "_event", so it always yields "audio_event".
     */
    private static String getEventKey() { return "Audio".toLowerCase() + "_event"; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isParentReachable() { return themeHelper.matchesTheme(this, "material"); }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Each receiver is created and registered with broadcastManager in onStart only while its
     * field is null, and onStop unregisters it and resets the field to null, so each start/stop
     * cycle registers it once.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Created in cacheConnection.onServiceConnected once the cache service exists, and cancelled
     * and dropped in onStop; its background loop checks isCancelled between playlist items.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Views cached after their first lookup; the setters and updatePlaybackUi look them up again
     * while null, and onStop drops titleView and seekBar so a restarted screen finds them anew.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getNameResId, and both share paths
     * use it for the app name when no track text is available.
     */
    int appNameResId = -1;

    /**
     * Remember a ringtone request that waits on a permission: the code is the menu action (1
     * ringtone, 2 notification sound, 3 alarm) and the index is the playlist position. Both are -1
     * when nothing is pending, and each dialog button, dialog cancel and permission result resets
     * them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Tint colors for the controls; both start equal and applyToolbarTheme replaces them, with
     * activeColor for the regular controls and inactiveColor for the shuffle and repeat indicators
     * while those modes are off.
     */
    private int inactiveColor = 0xdfffffff;
    private Toast toast = null;
    private int activeColor = 0xdfffffff;

    /**
     * Text last written to the title view, kept even when the view is not found; it is saved under
     * "StatusText", and several paths compare it with R.string.no_track to decide whether to
     * overwrite the title.
     */
    private String statusText;
    /**
     * serviceBindPending turns true when bindService is issued and stays true until onStop, while
     * serviceBound follows onServiceConnected and onServiceDisconnected; onStart and playTrack
     * test them so the playback service is not bound twice. The cache pair plays the same role for
     * cacheConnection.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;

    /**
     * Gates for the context-menu entries and the share action; the ringtone entry additionally
     * needs a phone radio.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean timeBlinkVisible = false;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the activity, so
     * Runnables posted by showTrackInfo and onPrepareDialog run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * audioService is assigned on connection and stays set after a disconnect until onDestroy;
     * audioCacheService is assigned when the cache service connects.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Display rotation at creation time, or -1 when no default display is returned.
     */
    private int initialRotation = -1;

    /**
     * Item whose track info is being fetched; saved as the "GettingTrackInfo" parcelable so a
     * recreated activity still knows it, and cleared when a result, fallback, cancel or onDestroy
     * ends the lookup.
     */
    AudioItem pendingItem;
    /**
     * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra, -1 meaning none;
     * autoPlayPending asks for track 0 instead. Whichever of onServiceConnected and
     * refreshPlaylistAdapter first runs with both a playlist and a service consumes them and
     * resets both.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    // toggles the current time view while playback is paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the flag and then flips it, so the view alternates between visible
            // and invisible; ticks before setCurrentTime has looked the view up do nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Restored from and saved under "LastBad7Html"; volatile so a write from another thread is
     * seen by isNewHtml. When an item's URI equals it, onPrepareDialog skips the MetadataLoadTask
     * and shows empty metadata at once.
     */
    volatile String lastBadHtml;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and its serviceReference read; later steps still
            // test audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The UI is synced with the service first, so the seek bar, times and buttons are
            // right even when the playlist steps below change nothing.
            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            // If the service already holds a non-empty playlist that isSameAs ours, the service's
            // instance is adopted here and in the adapter, so both sides share one current index
            // and order; if the service holds nothing or an empty list, ours is handed to it. A
            // different non-empty playlist on the service is left alone. startIndex 0 and
            // setAutoStart(false) go with each handover.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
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
                // A requested track plays only when the service is stopped, or paused on another
                // playlist, so a running session is not interrupted. Example: AutoPlayTrack 2
                // arrives while the service is paused on a different playlist, so playTrack(2)
                // runs; if the service is playing this playlist, nothing starts, yet the request
                // is still cleared.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn from the persisted modes, which getShuffleMode and
            // getRepeatMode read from preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Once the cache service is available, its current file is set and this screen's saved
            // cache is loaded if present. Only then is CacheSyncTask started, because its
            // background pass reads activity.audioCacheService and does no work while that is
            // null.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfAvailable("Audio538700_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio538700.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheConnectionTracker = null;
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio538700_activity_title);
    }

    /**
     * Derives the two tint colors and applies them. newColor -1 means take the primary text color
     * of the R.attr.toolbar_theme theme; if that attribute does not resolve, activeColor keeps its
     * previous value. Any other value is used as given. Play, pause, previous, next, the title and
     * both time labels get activeColor; the shuffle and repeat indicators get inactiveColor.
     */
    private void applyToolbarTheme(int newColor) {
        if (newColor == -1) {
            int themeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                int color = ThemeUtils.getPrimaryTextColor(ThemeUtils.loadTheme(this, themeAttr));
                activeColor = color;
            }
        } else {
            activeColor = newColor;
        }

        // inactiveColor defaults to activeColor and is derived with ThemeUtils.getInactiveColor
        // only when the toolbar theme attribute resolves, so without a theme the indicators match
        // the other controls.
        inactiveColor = activeColor;
        int themeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            Context themeColor = ThemeUtils.loadTheme(this, themeAttr);
            inactiveColor = ThemeUtils.getInactiveColor(themeColor, activeColor);
        }


        ImageView imageViewPlay = (ImageView)findViewById(R.id.play);
        if (imageViewPlay != null) {
            // SRC_IN keeps each icon's alpha shape and fills it with the given color, so the icons
            // take the tint whatever their own color is.
            imageViewPlay.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageViewPause = (ImageView)findViewById(R.id.pause);
        if (imageViewPause != null) {
            imageViewPause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textViewTitle = (TextView)findViewById(R.id.track_title);
        if (textViewTitle != null) {
            textViewTitle.setTextColor(activeColor);
        }
        TextView textViewTime = (TextView)findViewById(R.id.time_current);
        if (textViewTime != null) {
            textViewTime.setTextColor(activeColor);
        }

        ImageView imageViewPrev = (ImageView)findViewById(R.id.prev);
        if (imageViewPrev != null) {
            imageViewPrev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageViewNext = (ImageView)findViewById(R.id.next);
        if (imageViewNext != null) {
            imageViewNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imageViewShuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageViewShuffleIndicator != null) {
            imageViewShuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageViewRepeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageViewRepeatIndicator != null) {
            imageViewRepeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textViewTimeTotal = (TextView)findViewById(R.id.time_total);
        if (textViewTimeTotal != null) {
            textViewTimeTotal.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady (int copyColor, int bodyColor) {
        // -1 in either argument means no swatch color: copyColor -1 leaves the controls'
        // background as it is, and bodyColor -1 makes applyToolbarTheme fall back to the theme.
        if (copyColor != -1) {
            toolbarColor = copyColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(bodyColor);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Setup order is views, restored state, then the choice of how the playlist is obtained,
        // and last the theme colors; binding and receiver registration wait for onStart, and
        // playlist results sent by broadcast reach PlaylistManagerReceiver, which onStart
        // registers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio538700_activity_title);

        // The controls come from a ViewStub: music_controls is inflated into it, and
        // setInflatedId(View.NO_ID) leaves the inflated root with the id declared in its own
        // layout. The stub is hidden when inflation gives no view.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility; previous, next, shuffle and repeat only need the shared click listener,
        // onClick(View).
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize(true) tells RecyclerView that adapter changes do not alter its own size;
        // the list is redrawn with notifyDataSetChanged on many events.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getNameResId(this);
        }

        // trackInfoPending is true when the restored state had the info dialog showing or a lookup
        // still running; it makes an expandable playlist load with a max age of 0.
        boolean trackInfoPending = false;
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = icicle.getString("LastBad7Html");

            pendingItem = icicle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            infoTitle = icicle.getString("TrackInfoTitle");
            infoAlbum = icicle.getString("TrackInfoAlbum");
            infoArtist = icicle.getString("TrackInfoArtist");
            infoYear = icicle.getString("TrackInfoYear");
            infoShoutcast = icicle.getString("TrackInfoShoutcast");
            infoDescription = icicle.getString("TrackInfoDescription");

            // The dialog's scroll offset defaults to 0 when it was not saved, which is the case
            // whenever the dialog was not showing.
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

            statusText = icicle.getString("StatusText");
            if (statusText != null) {
                // The restored status text is written straight into the title view so it shows
                // before the service reconnects.
                setTrackTitle(statusText);
            }

            // Restored as a deferred request: onCreateOptionsMenu starts the refresh spinner when
            // this is true and the refresh item is kept.
            refreshProgressRunning = icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The extra defaults to -1, which means no track should auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the playlist manager is not already loading, the playlist is obtained here: an
        // expandable playlist is loaded by the manager service and arrives through
        // PlaylistManagerReceiver, and any other is built synchronously from the resource arrays.
        // When a load is already in flight, no second request is sent; a fresh start only sets the
        // flags, and the spinner shows if expansion is running.
        if (!Audio538700_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio538700_track_types, R.array.Audio538700_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // maxAge goes out as MAX_AGE_MILLISECS: 24 * 60 * 60 * 1000 = 86,400,000 ms, one
                // day, in the usual case, and 0 when the info dialog was showing or pending across
                // recreation.
                long maxAge = 0;
                if (!showingTrackInfo && !trackInfoPending) {
                    long dayMillis = 24 * 60 * 60 * 1000;
                    maxAge = dayMillis;
                }

                Intent loadIntent = new Intent("com.norterio.mckekeleutozen.Audio538700.PlaylistManager.action.LOAD", null, this, Audio538700_PlaylistManager.class);
                loadIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME", "Audio538700_playlist.json");
                loadIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            }
            else {
                // create full playlist synchronously
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // folder is the asset directory of the tracks; onPrepareDialog prefixes item URIs
                // with it to open asset files. The id is this class's name, and both modes come
                // from the persisted preferences.
                builder.folder = "Audio538700/playlist_980010_245788_538700";
                builder = builder.addTracks(this, R.array.Audio538700_track_files, R.array.Audio538700_track_titles, R.array.Audio538700_track_descriptions, R.array.Audio538700_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();

                // Attaches or updates the adapter now that the playlist exists, restores the
                // list's scroll position and may start an auto-play.
                refreshPlaylistAdapter();
            }
        }
        else {
            // Only a fresh start computes these; after recreation the values restored from the
            // bundle stand.
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio538700_track_types, R.array.Audio538700_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner now, or defers it until the refresh menu item exists.
            if (Audio538700_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);

        AdManager.load();

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // Initial theme-derived colors; onToolbarSwatchReady may replace them later.
        applyToolbarTheme(-1);
    }

    /**
     * The adapter is created once, with this activity as its click and context-menu listener, and
     * later calls only swap in the new playlist. The scroll position comes from the
     * activity-private preferences that savePlaybackState writes under "listIndex", defaulting to
     * 0. The auto-play tail mirrors onServiceConnected: the request is consumed only when both a
     * playlist and a service exist, and a track plays only if the service is stopped or paused on
     * a different playlist.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio538700));
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            boolean isSamePlaylist = false;
            if (autoPlayTrack >= 0) {
                isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Plays the track at an adapter position. The local playlist cursor moves first; then, only if
     * the adapter yields an item and a service exists, the playlist is handed to the service and a
     * play action carrying TRACK_INDEX is started. Without an item or a service, only the cursor
     * moves.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.norterio.mckekeleutozen.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached title view makes updatePlaybackUi treat the title as unset and
            // write the service's now-playing text again. If the connection is not up, the play
            // intent is also used to bind, and onServiceConnected refreshes the UI; otherwise the
            // refresh happens now.
            titleView = null;
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for it; a null or empty name returns false without touching the file
     * system.
     */
    private boolean isCacheFilePresent(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Background pass that reconciles the cache service's records for each playlist item with the
     * files on disk and with what the playback service is doing. doInBackground returns a Boolean
     * that is true when any record changed, and onPostExecute then redraws the list. It reads
     * activity fields from the worker thread and stops between items once cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio538700 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;
            AudioService playbackService = activity.audioService;
            // Nothing is checked without both a playlist and a cache service; the two settings are
            // read once per pass.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean prefetchingEnabled = CacheSettings.isPrefetchEnabled();

                if (playbackService != null) {
                    boolean currentPlaylistPlaying = currentPlaylist.isSameAs(playbackService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item; every later use of currentItemPlaying is paired with
                    // currentPlaylistPlaying, so that empty item never decides an outcome.
                    AudioItem currentItem = currentPlaylistPlaying ? playbackService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            boolean currentItemPlaying = item.sameTrack(currentItem);
                            // Records are checked only for URIs the cache service knows. A record
                            // marked cached is unmarked when caching is off or its file is gone. A
                            // record in state DOWNLOADED is marked cached when caching is on and
                            // the file exists, and is reset to NONE otherwise; both DOWNLOADED
                            // outcomes count as a change.
                            if (activity.audioCacheService.isAvailable(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && activity.isCacheFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(filename, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(filename, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }
                                // With prefetching on, a QUEUED item that is cacheable and not a
                                // live stream is queued for download again. A record in PLAYING or
                                // STREAMING is set to STOPPED unless it belongs to the item the
                                // service is on in this playlist.
                                CacheItem.CacheState status = cacheItem.state;
                                if (prefetchingEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!currentPlaylistPlaying || !currentItemPlaying) {
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // Runs for the service's current item whether or not the cache service
                            // knows its URI: playing sets STREAMING when streaming and PLAYING
                            // otherwise, and paused sets PAUSED. A stopped service changes nothing
                            // here.
                            if (currentPlaylistPlaying && currentItemPlaying) {
                                if (playbackService.isPlaying()) {
                                    if (playbackService.isStreaming()) {
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                }
                                else if (playbackService.isPaused()){
                                    activity.audioCacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the disk reconciliation runs; playback
                    // states are not touched.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            if (activity.audioCacheService.isAvailable(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && activity.isCacheFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(filename, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(filename, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object resultObj) {
            // Runs on the UI thread; the list is redrawn only when the pass finished uncancelled
            // and changed something.
            boolean dataChanged = ((Boolean)resultObj).booleanValue();
            if (!isCancelled() && dataChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Builds a share line. A titled item becomes "title (album, year, artist)", with empty parts
     * left out and no parentheses when all three are empty; the artist is held in itemFormat.
     * Remote items then get a space and the URI appended. An untitled item falls back to its URI,
     * and a null item to an empty string. The result is passed as the argument of
     * R.string.listening_to. Example: title "Song", no album, year "1999", artist "Band" gives
     * "Song (1999, Band)".
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemAlbum = item.album;
                String itemYear = item.year;
                String itemFormat = item.artist;
                boolean hasAlbum = (itemAlbum != null && itemAlbum.length() > 0);
                boolean hasYear = (itemYear != null && itemYear.length() > 0);
                boolean hasFormat = (itemFormat != null && itemFormat.length() > 0);
                if (hasAlbum || hasYear || hasFormat) {
                    String desc = itemTitle + " (";
                    if (hasAlbum) {
                        desc += itemAlbum;
                        if (hasYear) {
                            desc += ", " + itemYear;
                        }
                        if (hasFormat) {
                            desc += ", " + itemFormat;
                        }
                    }
                    else {
                        if (hasYear) {
                            desc += itemYear;
                            if (hasFormat) {
                                desc += ", " + itemFormat;
                            }
                        }
                        else {
                            if (hasFormat) {
                                desc += itemFormat;
                            }
                        }
                    }
                    desc += ")";
                    itemTitle = desc;
                }
                if (item.isRemote()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }
                result = itemTitle;
            }
            else if (item.uri != null && item.uri.length() > 0) {
                result = item.uri;
            }
        }

        String resourceString = getString(R.string.listening_to, result);
        return resourceString;
    }

    /**
     * The label is looked up on first use and cached; a missing view makes the call a no-op.
     */
    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Second stage of setting a ringtone, after write-settings access. menuItem 1, 2 or 3 picks
     * ringtone, notification or alarm and doubles as the permission request code. If storage write
     * permission is missing, the request is made either directly or after a rationale dialog, and
     * onRequestPermissionsResult finishes the job; if it is already granted, setRingtone runs at
     * once and the pending pair is cleared.
     */
    private void saveWithPermission(int menuItem, int itemIndex) {

        pendingRequestCode = menuItem;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                            // The OK button reads pendingRequestCode at click time, which holds
                            // the code stored when the dialog opened.
                            ActivityCompat.requestPermissions(Audio538700.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;

                            // Any other button value also drops the pending request.
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), permissionListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuItem);
            }
        } else {
            switch (menuItem) {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * showingTrackInfo is true while dialog 2 should display: it is set before showDialog(2),
     * cleared by the dialog's OK and cancel, and saved across recreation. trackInfoScrollY is the
     * dialog's scroll offset to restore.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;

    /**
     * Strings that dialog 2 displays; onPrepareDialog hides a row when its string is null or
     * empty, and all six are saved and restored with the instance state.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * Lookup task running for pendingItem; cancelled by the progress dialog's cancel and by
     * onDestroy.
     */
    TrackInfoTask currentTask;

    /**
     * Managed dialogs: id 3 is an indeterminate progress dialog shown while track info loads, and
     * id 2 is the track-info alert. The framework calls this once per id and reuses the dialog
     * until removeDialog, while onPrepareDialog runs on every show, which is where the lookup
     * actually starts.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog stops the lookup, forgets the item and removes
                // the dialog, so a later showDialog(3) builds a fresh one; with no task running it
                // does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }

            case 2:
            {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both closing paths clear the flag, so later saved state no longer marks
                        // the dialog as showing.
                        showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };

                AlertDialog dialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setOnCancelListener(cancelListener)
                            .create();
                return dialog;
            }
            default:
            {
                break;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Rows are filled only while the flag is set and the view exists. The title always
                // shows, using R.string.track_has_no_title when empty. Each of artist, album,
                // year, shoutcast and description shows its heading, divider and text only when
                // its string is non-empty, and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String text = infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(text);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(infoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(infoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(infoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(infoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(infoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its content, when the saved offset can be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case 3: {
                // Showing dialog 3 starts the lookup for pendingItem. Live streams fetch stream
                // metadata by URI unless isNewHtml rejects the URI, in which case empty metadata
                // is shown at once. Other items go through Audio538700_TrackInfoCallback, read
                // from an asset file descriptor or from the URI. A null pendingItem posts
                // Audio538700_TrackInfoError.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        Audio538700_MetadataListener callback = new Audio538700_MetadataListener(this, item);
                        MetadataLoadTask metadataTask = new MetadataLoadTask(callback);
                        currentTask = metadataTask;
                        metadataTask.execute(new String[] {item.uri});
                        }
                        else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        Audio538700_TrackInfoCallback trackListener = new Audio538700_TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(trackListener);
                            currentTask = assetTask;
                            try {
                                String filepath = item.uri;
                                // Asset paths are relative to the playlist folder. Example: folder
                                // "Audio538700/playlist_980010_245788_538700" and URI "a.mp3" open
                                // "Audio538700/playlist_980010_245788_538700/a.mp3"; a null or
                                // empty folder leaves the URI unchanged.
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (!(folder == null || "".equals(folder))) {
                                    filepath = folder + "/" + filepath;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filepath);
                                assetTask.execute(new AssetFileDescriptor[] {assetFileDescriptor});
                            }
                            catch (IOException ioException) {
                                // When the asset cannot be opened, the lookup state is cleared and
                                // the fallback runnable is posted instead of running a task.
                                ioException.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio538700_TrackInfoFallback(this, item));
                                }
                            }
                        }
                        else {
                            FileMetadataTask fileTask = new FileMetadataTask(trackListener);
                            currentTask = fileTask;
                            fileTask.execute(new String[] {item.uri});
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new Audio538700_TrackInfoError(this));
                }
                break;
            }
        }
    }

    /**
     * Fills the dialog 2 strings from live-stream metadata and shows the dialog. The lookup state
     * is cleared at once, and the UI work is posted to handler, so it runs on the handler's thread
     * whichever thread calls this.
     */
    void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            final TrackMetadata metadataToShow = metadata;
            final AudioItem itemToShow = item;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastInfo = "";
                    // Null metadata, or the object returned by TrackMetadata.empty() compared by
                    // reference, gives the bare item title and no shoutcast block. Otherwise a
                    // non-empty song title is added after a blank line, and five lines follow:
                    // online or offline status, current and unique listeners, peak, maximum and
                    // bitrate.
                    if (metadataToShow == null || metadataToShow == TrackMetadata.empty()) {
                        infoTitle = itemToShow.title;
                    }
                    else {
                        String newline = System.getProperty("line.separator");
                        if (metadataToShow.getSongTitle().length() > 0) {
                            infoTitle = itemToShow.title + newline + newline + metadataToShow.getSongTitle();
                        }
                        else {
                            infoTitle = itemToShow.title;
                        }
                        int streamStatus = metadataToShow.online;
                        shoutcastInfo =
                            getString(streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                            getString(R.string.metadata_current_listeners, metadataToShow.currentListeners, metadataToShow.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, metadataToShow.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, metadataToShow.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, metadataToShow.bitrate);
                    }
                    infoShoutcast = shoutcastInfo;
                    // Stream metadata carries no artist, album or year, so those rows are emptied
                    // and hidden, and the dialog opens scrolled to the top.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = itemToShow.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(itemToShow.uri);
                }
            });
        }
    }
    // Track-info methods called by Audio538700_TrackInfoCallback and Audio538700_TrackInfoFallback.
    void clearTrackInfo() { currentTask = null; pendingItem = null; }
    void refreshTrackInfoViews() { }
    /**
     * Resetting the offset makes a newly prepared dialog open at the top.
     */
    void prepareTrackInfoDialog() { trackInfoScrollY = 0; }
    /**
     * True only for a non-null value that differs from lastBadHtml. Example: with lastBadHtml
     * null, any non-null URI returns true; once lastBadHtml equals "u", the URI "u" returns false,
     * and a null URI always returns false.
     */
    private boolean isNewHtml(String itemDescription) {
        boolean result = false;
        if (itemDescription != null) {
            if (!itemDescription.equals(lastBadHtml)) {
                result = true;
            }
        }
        return result;
    }

    private void setCurrentTime(String str) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(str);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the system write-settings screen opened by requestSettingsPermission. The
        // outcome is read from canWriteSettings rather than resultCode: when access was granted
        // and a request is pending, it moves on to the storage permission stage, otherwise the
        // request is dropped.
        if (requestCode == 50) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    saveWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onItemClick(int itemIndex) {
        // Negative indices are ignored; any other index is played through playTrack.
        if (itemIndex >= 0) {
            playTrack(itemIndex);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateContextMenu (ContextMenu menu, int position) {
        // The menu item id carries the playlist position and the group id the action, which
        // onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound, 3 alarm,
        // 4 share. Track info appears only for a real item, and the ringtone entry only on devices
        // with a phone radio. An invalid position adds nothing.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands our playlist to the service and starts the play action at the playlist's
            // current index, or at 0 without a playlist, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.norterio.mckekeleutozen.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.norterio.mckekeleutozen.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventKey();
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
                // Previous and next go to the service only when it holds this playlist; otherwise
                // they move the local cursor and redraw the list so the highlight follows. Without
                // a playlist a toast reports the error.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, each with a
                // confirmation toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (mode) {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to both playlists, the indicator and the preferences. The local
     * playlist is reshuffled whenever SHUFFLE is set, and the service's playlist too unless
     * hasSameOrder reports it already matches the local one. The mode name is committed under
     * "PLAYLIST_MODE" for getShuffleMode; a null or empty message skips the toast, which is how
     * the options menu calls it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (playlist != null) {
                    if (servicePlaylist.hasSameOrder(playlist)) {
                        shuffle = false;
                    }
                }
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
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
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and tints it inactive, SHUFFLE keeps the icon and tints
     * it active, and any other mode resets the icon, tints it inactive and returns before the
     * shared tint step.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int resId = R.drawable.ic_shuffle_black_24dp;
            PorterDuff.Mode porterMode = PorterDuff.Mode.SRC_IN;
            int color;
            switch (mode) {
                case SEQUENTIAL: {
                    imageView.setImageDrawable(this.getResources().getDrawable(resId));
                    color = inactiveColor;
                    break;
                }

                case SHUFFLE: {
                    color = activeColor;
                    break;
                }

                default:
                {
                    imageView.setImageDrawable(this.getResources().getDrawable(resId));

                    imageView.setColorFilter(inactiveColor, porterMode);
                    return;
                }
            }

            imageView.setColorFilter(color, porterMode);
        }
    }

    /**
     * OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon active, ALL_TRACKS the
     * repeat icon ending with the active tint, and any other mode the repeat icon inactive,
     * returning early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            PorterDuff.Mode porterMode = PorterDuff.Mode.SRC_IN;
            int drawableId = R.drawable.ic_repeat_black_24dp;
            int color = inactiveColor;
            switch (mode) {
                case OFF: {
                    Drawable drawable = this.getResources().getDrawable(drawableId);
                    imageView.setImageDrawable(drawable);
                    color = inactiveColor;
                    break;
                }

                case ONE_TRACK: {
                    drawableId = R.drawable.ic_repeat_one_black_24dp;
                    Drawable drawable = this.getResources().getDrawable(drawableId);
                    imageView.setImageDrawable(drawable);
                    color = activeColor;
                    break;
                }

                case ALL_TRACKS: {
                    Drawable drawable = this.getResources().getDrawable(drawableId);
                    imageView.setImageDrawable(drawable);
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }

                default: {
                    Drawable drawable = this.getResources().getDrawable(drawableId);
                    imageView.setImageDrawable(drawable);
                    imageView.setColorFilter(inactiveColor, porterMode);
                    return;
                }
            }
            imageView.setColorFilter(color, porterMode);
        }
    }

    /**
     * The service gets the mode first, then the local playlist, the indicator and the
     * "REPEAT_MODE" preference that getRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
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
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button constant; dismissing
     * without a button goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create();
        alertDialog.show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible: pause only when playing and the service holds
        // this playlist, play otherwise.
        boolean isPlayingServicePlaylist = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingServicePlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingServicePlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True whenever the service holds a playlist that isSameAs ours, in any playback state;
        // false without a service or a playlist.
        boolean playing = audioService != null && playlist != null;
        if (playing) {
            Playlist servicePlaylist = audioService.getPlaylist();
            playing = playlist.isSameAs(servicePlaylist);
        }
        return playing;
    }

    /**
     * First stage of setting a ringtone when write-settings access is missing. The pending pair is
     * stored; the dialog's OK opens the system write-settings screen for this package with request
     * code 50, which onActivityResult resumes, and Cancel, other buttons or dismissal clear the
     * pair.
     */
    private void requestSettingsPermission(int menuItemIndex, int itemIndex) {

        pendingRequestCode = menuItemIndex;
        pendingItemIndex = itemIndex;
        DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri appUri = Uri.parse("package:com.norterio.mckekeleutozen");
                        intent.setData(appUri);
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }

                    default: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface di)
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), permissionListener, cancelListener);
    }

    private boolean canWriteSettings() {
        // From API 23, writing system settings needs a separate grant checked with
        // Settings.System.canWrite; earlier versions report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is created lazily and reused with its text replaced on each call, so quick
            // toggles update a single toast. Null or empty text shows nothing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private boolean hasPhoneRadio() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Without a TelephonyManager the device counts as having a radio; only PHONE_TYPE_NONE
        // reports none.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Hands a playlist item to SetRingtoneService with its folder and type after checks in this
     * order: external storage mounted, playlist present, valid index and item, not a live stream,
     * and a phone radio for TYPE_RINGTONE. Each failed check shows a toast naming the reason.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.norterio.mckekeleutozen.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.norterio.mckekeleutozen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.norterio.mckekeleutozen.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.norterio.mckekeleutozen.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.norterio.mckekeleutozen.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The stored name, or SEQUENTIAL's name when nothing is stored, goes through valueOf, which
     * throws IllegalArgumentException for an unknown name; setShuffleMode writes names with
     * name(), so they round-trip. The playlist, service and SEQUENTIAL fallbacks run only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            result = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Same order as getShuffleMode, with key "REPEAT_MODE" and OFF as both the stored default and
     * the last fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            result = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Only the file name travels in the intent; the playlist itself is handed over through the
     * manager's static setter before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.norterio.mckekeleutozen.Audio538700.PlaylistManager.action.SAVE", null, this, Audio538700_PlaylistManager.class);
        intent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME", "Audio538700_playlist.json");
        Audio538700_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setTrackTitle(String newTitle) {
        // statusText is updated even when no title view is found, so saved state and later
        // no_track comparisons still see the new text.
        statusText = newTitle;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(newTitle);
        }
    }

    /**
     * Collapses the refresh item's action view and clears the deferred start, so rebuilding the
     * menu does not restart the spinner.
     */
    private void stopRefreshProgress() {
        if (menuItemRefresh != null) {
            MenuItemCompat.collapseActionView(menuItemRefresh);
        }
        refreshProgressRunning = false;
    }
    /**
     * Redraws the seek bar, times, title and buttons from the service. The seek bar is looked up
     * afresh on each call, and nothing happens without it. Without a service, or when it holds
     * another playlist, the bar is disabled, times show 0:00, the title shows R.string.no_track,
     * blinking stops and the list is redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // Position and duration are read only once the service reports it is prepared;
                // before that the bar is enabled but left at 0. A value of -1 from
                // getCurrentPosition or getDuration shows as 0:00.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    boolean setNowPlayingText = false;
                    // The title is replaced with the now-playing text only when it is not yet
                    // known: no cached view, no status text, or the no_track text. playTrack
                    // clears titleView to force this.
                    if (titleView == null) {
                        setNowPlayingText = true;
                    }
                    else if (statusText == null) {
                        setNowPlayingText = true;
                    }
                    else if (statusText.equals(getString(R.string.no_track))) {
                        setNowPlayingText = true;
                    }
                    if (setNowPlayingText) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    String durationString = "0:00";
                    if (duration != -1) {
                        durationString = TimeFormatter.format(duration);
                    }
                    setTotalTime(durationString);
                    if (audioService.isPlaying()) {
                        // Starts the one-second polling of progressUpdater while playing; the
                        // updater stops posting itself once playback stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still holds this
                        // playlist; the time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }
    /**
     * Polls the service once per second, writing the position to the seek bar and time label, and
     * posts itself again only while the service is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);

                        String timeString = TimeFormatter.format(position);
                        setCurrentTime(timeString);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Without the refresh menu item yet, the start is deferred: the flag makes onCreateOptionsMenu
     * start the spinner once the item exists. With the item present, its action view expands now
     * and the flag is cleared.
     */
    private void startRefreshProgress() {
        boolean startProgressWhenActionReady = false;
        if (menuItemRefresh != null) {
            MenuItemCompat.expandActionView(menuItemRefresh);
        } else {
            startProgressWhenActionReady = true;
        }
        refreshProgressRunning = startProgressWhenActionReady;
    }

    /**
     * Shared file for the shuffle and repeat modes, separate from the activity-private preferences
     * that hold the list's scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.norterio.mckekeleutozen.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName (int type) {
        int resourceId = 0;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                resourceId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_RINGTONE: {
                resourceId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                resourceId = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resourceId);
    }

    /**
     * Writes the first fully visible row, or 0 when none is, as "listIndex" to the
     * activity-private preferences that refreshPlaylistAdapter reads, plus the playlist's playback
     * state name and current index. Nothing is saved without a layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = 0;
            if (firstCompletelyVisible != RecyclerView.NO_POSITION) {
                listIndex = firstCompletelyVisible;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * Asks the manager service to rebuild the playlist from the resource arrays. A playlist
     * carrying folder, source, both modes and id, with no tracks added here, becomes the manager's
     * current playlist; the four array ids travel in the intent, and SAVE_AFTER_EXPANDING asks for
     * the result to be written to the playlist file. The spinner starts, and PLAYLIST_EXPANDED or
     * an ERROR broadcast with ERROR_EXPANDING stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.norterio.mckekeleutozen.Audio538700.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio538700_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio538700/playlist_980010_245788_538700";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Playlist expandedPlaylist = builder.build();

        Audio538700_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

        intent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio538700_track_files);
        intent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio538700_track_titles);
        intent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio538700_track_descriptions);
        intent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio538700_track_types);

        intent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME", "Audio538700_playlist.json");
        intent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshProgress();
    }

    // hands the freshly loaded playlist to the service, keeping its current track where possible
    private void syncServicePlaylist(Playlist targetPlaylist) {
        // Nothing happens without a service and a target. When the service holds a playlist not
        // equal to ours, one that isSameAs the target keeps its position and any other makes the
        // method return without a handover. The service's current index is kept when it still
        // points at the service's current item; otherwise the item is looked up in the target by
        // indexOf and then by URI. Example: index -1 and a current item with URI "u" at target
        // position 2 give index 2.
        if (audioService != null && targetPlaylist != null) {
            Playlist localPlaylist = audioService.getPlaylist();
            if (localPlaylist != null) {
                Playlist.validate();
                if (!localPlaylist.isEqualTo((Object) playlist)) {
                    if (!localPlaylist.isSameAs(targetPlaylist)) {
                        return;
                    }
                    int currentIndex = localPlaylist.getCurrentIndex();

                    if (currentIndex == -1 || !AudioItem.areSame(localPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = targetPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = targetPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (targetPlaylist.isValidIndex(currentIndex)) {
                        targetPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The target takes the service's playback state and then replaces the service's
                // playlist with startIndex 0; with no playlist on the service it is handed over
                // directly.
                targetPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(targetPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt
            // Audio538700_PlaylistManager.getCurrentPlaylist, apply the persisted modes over
            // whatever it carried, sync the service and redraw the list and indicators.
            // PLAYLIST_NOT_LOADED falls back to expandPlaylist.
            String action = intent.getAction();
            if ("com.norterio.mckekeleutozen.Audio538700.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist is replaced: true when a service exists and either
                // holds no playlist or holds one that isSameAs the old local playlist. Example: no
                // service gives false, a service on a different playlist gives false, and a
                // service with no playlist gives true.
                boolean playOnService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio538700_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded playlist back with the applied modes; the expanded branch
                    // below does not call it, as its expand request carried SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (playOnService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // If the service is paused on this playlist, the time label starts blinking,
                    // as after a fresh connection.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }
            if ("com.norterio.mckekeleutozen.Audio538700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.norterio.mckekeleutozen.Audio538700.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playOnService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio538700_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playOnService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no expanded playlist is available.
                stopRefreshProgress();
                return;
            }
            // Only ERROR is handled here and PLAYLIST_SAVED needs nothing. The STATUS extra is
            // parsed with PlaylistStatus.valueOf, and only ERROR_EXPANDING changes the UI, by
            // stopping the spinner.
            if (!"com.norterio.mckekeleutozen.Audio538700.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.norterio.mckekeleutozen.Audio538700.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this playlist, so playback
            // started elsewhere does not touch this UI.
            boolean isCurrentPlaylist = isPlayingCurrentPlaylist();
            if (isCurrentPlaylist) {
                if ("com.norterio.mckekeleutozen.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.norterio.mckekeleutozen.extra.STATE");
                    intent.getIntExtra("com.norterio.mckekeleutozen.extra.PLAYER_TYPE", 0);

                    // Preparing shows the now-playing title and the pause button and resets
                    // progress; Playing redraws everything; Paused shows play and starts blinking
                    // the time; Stopped resets progress and blanks the title unless it already
                    // reads no_track. The list is redrawn after each state.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopTimeBlink();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            break;

                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startTimeBlink();
                            break;

                        case Stopped:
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

                        default: {
                            break;
                        }
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.norterio.mckekeleutozen.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra defaults to 0 when missing.
                        int position = intent.getIntExtra("com.norterio.mckekeleutozen.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);

                        String timeString = TimeFormatter.format(position);
                        setCurrentTime(timeString);
                    }
                }
                else if ("com.norterio.mckekeleutozen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text shows no_track. Non-empty text is blanked while the service is
                    // stopped and the title shows something other than no_track. Example: stopped
                    // service, title "Song", incoming "Song" gives an empty title.
                    String nowPlayingText = intent.getStringExtra("com.norterio.mckekeleutozen.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.norterio.mckekeleutozen.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.norterio.mckekeleutozen.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.norterio.mckekeleutozen.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    private void stopTimeBlink() {
        // Stopping needs the time view: the blinker stops and the view is forced visible, so
        // blinking never leaves the time hidden; with no view yet, nothing changes.
        if (timeBlinker != null) {
            if (currentTimeView != null) {
                timeBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AdManager.load();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // List position and playback state are saved on every pause, and the retention flag is
        // reset.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean retainingInstance;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys mirror the restore in onCreate. The scroll offset is read from the live dialog only
        // while it is showing; otherwise the key is left out and onCreate defaults it to 0.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);

        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
        }
    }

    private AudioCacheApi cacheConnectionTracker;

    @Override
    protected void onStart() {
        super.onStart();

        // Binds the playback service with a START intent and player type 0 unless a bind is done
        // or under way, binds the cache service, and registers the three receivers on the local
        // broadcast manager, each only while not yet registered. updatePlaybackUi then draws from
        // whatever service reference is held, and onServiceConnected redraws once bound.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.norterio.mckekeleutozen.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.norterio.mckekeleutozen.extra.PLAYER_TYPE", 0);

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            cacheServiceBinding = true;
            bindService(new Intent("com.norterio.mckekeleutozen.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norterio.mckekeleutozen.Audio538700.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norterio.mckekeleutozen.Audio538700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norterio.mckekeleutozen.Audio538700.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norterio.mckekeleutozen.Audio538700.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norterio.mckekeleutozen.Audio538700.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Teardown mirrors onStart: an expandable playlist is saved unless a save is already
        // running, the cache pass is cancelled, both services are unbound, the receivers are
        // unregistered, cached views are dropped so the next start looks them up again, and the
        // spinner stops.
        if (playlistExpandable && !Audio538700_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still under way. The flags are reset so the next onStart
        // binds again.
        if (serviceBound || serviceBindPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindPending = false;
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

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running lookup and drops the pending item and the service reference.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * menuItemRefresh is the refresh item while the menu keeps it; refreshProgressRunning asks for
     * the spinner to start once that item exists; needRefreshAction decides whether the item is
     * kept, and is set for expandable playlists.
     */
    private MenuItem menuItemRefresh;
    private boolean refreshProgressRunning;
    private boolean needRefreshAction;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled, the share item always shows in the app bar with the share icon;
        // otherwise it is removed. The refresh item stays only when needRefreshAction is set, and
        // a deferred spinner starts as soon as the item is known.
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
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
            menuItemRefresh = menu.findItem(R.id.refresh);
            if (refreshProgressRunning) {
                startRefreshProgress();
            }
        }
        else {
            menuItemRefresh = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class's three-argument variant with the menu already inflated
        // here.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.refresh: {
                // List position and state are saved before the playlist is rebuilt from resources.
                savePlaybackState();

                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

            case R.id.share: {
                // With a prepared service, the share text is "listening to" plus its now-playing
                // text when that is neither empty nor no_track, followed by the URI of a remote
                // current item. Otherwise it describes the playlist's current item. Text still
                // empty becomes "listening to" plus the app name, sent as a plain-text
                // ACTION_SEND.
                String currentTitle = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        currentTitle = getString(R.string.listening_to, nowPlayingText);

                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (currentTitle.length() > 0) {
                            currentTitle += " ";
                        }
                        currentTitle += currentItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        currentTitle = describeItem(playlistItem);
                    }
                }

                if (currentTitle.length() == 0) {
                    String siteName = AppInfo.getName(this, appNameResId);
                    currentTitle = getString(R.string.listening_to, siteName);
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, currentTitle);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            default: {
                handled = false;
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio items that match the persisted modes; for repeat, OFF and any mode
        // other than ONE_TRACK or ALL_TRACKS check the off item.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int clickedItemId =
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem clickedItem = submenu.findItem(clickedItemId);
                if (clickedItem != null) {
                    clickedItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int clickedItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                case ONE_TRACK:
                    clickedItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    clickedItemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }

                MenuItem clickedItem = submenu.findItem(clickedItemId);
                if (clickedItem != null) {
                    clickedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from saveWithPermission, and a grant runs setRingtone for the
        // stored index. The pending pair is cleared after each result, including codes handed to
        // the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        Intent intentToStart = null;

        // The item id is the playlist position and the group id the action. Groups 1 to 3 set a
        // ringtone, notification or alarm, asking for write-settings access first when missing.
        // Other groups cover progress reset, download-and-play, queued download, cancel, delete,
        // play, pause, stop, share and track info. An id of -1 goes straight to the base class.
        int selectedPosition = item.getItemId();
        if (selectedPosition != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    handled = true;
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(1, selectedPosition);
                        } else {
                            requestSettingsPermission(1, selectedPosition);
                        }
                    }
                    break;
                }

                case 2: {
                    handled = true;
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(2, selectedPosition);
                        } else {
                            requestSettingsPermission(2, selectedPosition);
                        }
                    }
                    break;
                }

                case 3: {
                    handled = true;
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(3, selectedPosition);
                        } else {
                            requestSettingsPermission(3, selectedPosition);
                        }
                    }
                    break;
                }

                case 18: {
                    handled = true;
                    // Group 18 resets a track's progress. When it is the current track of the
                    // service's playlist, the service seeks to 0. Otherwise the cache service must
                    // be bound. In both cases the cache service's stored progress for its URI is
                    // set to 0 and the list redrawn.
                    if (audioService != null && playlist != null) {
                        boolean sameTrack = false;
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(selectedPosition)) {
                                sameTrack = true;
                            }
                        }
                        if (sameTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(selectedPosition), 0);
                            }
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(selectedPosition), 0);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 11: {
                    handled = true;
                    if (playlist != null) {
                        AudioItem audioFile = playlist.getItem(selectedPosition);
                        if (audioFile != null && audioFile.isCacheable() && !audioFile.type.isLiveStream()) {
                            // Group 11 downloads a cacheable, non-live track and plays it when
                            // done. The play intent carries position, player type 0, playlist id,
                            // manager prefix and title, plus a nested PendingIntent that reloads
                            // the playlist file. Separate codes from RequestCodes.next() keep the
                            // two PendingIntents distinct. A bound cache service downloads
                            // directly; otherwise a DOWNLOAD intent with AUTOPLAY is sent.
                            int id = RequestCodes.next();

                            Playlist playlist = this.playlist;
                            String title = audioFile.title;
                            Intent playerIntent = new Intent("com.norterio.mckekeleutozen.audio.action.PLAY", null, this, AudioService.class);
                            playerIntent.putExtra("com.norterio.mckekeleutozen.extra.TRACK_INDEX", selectedPosition);
                            playerIntent.putExtra("com.norterio.mckekeleutozen.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playerIntent.putExtra("com.norterio.mckekeleutozen.extra.PLAYLIST_ID", playlist.id);
                            }
                            playerIntent.putExtra("com.norterio.mckekeleutozen.extra.PLAYLIST_MANAGER_PREFIX", Audio538700_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playerIntent.putExtra("com.norterio.mckekeleutozen.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio538700_PlaylistManager.createLoadIntent(this, "Audio538700_playlist.json");
                            PendingIntent loadTrackSelectedIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            playerIntent.putExtra("com.norterio.mckekeleutozen.extra.PLAYLIST_LOAD_INTENT", loadTrackSelectedIntent);
                            PendingIntent trackSelectedIntent = PendingIntent.getService(this, id, playerIntent, 0);
                            if (trackSelectedIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioFile.uri, false, true, trackSelectedIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.norterio.mckekeleutozen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.norterio.mckekeleutozen.extra.FROM_URI", audioFile.uri);
                                    downloadIntent.putExtra("com.norterio.mckekeleutozen.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.norterio.mckekeleutozen.extra.AUTOPLAY_INTENT", trackSelectedIntent);
                                    startService(downloadIntent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case 12: {
                    handled = true;
                    if (playlist != null) {
                        AudioItem audioFile = playlist.getItem(selectedPosition);
                        if (audioFile != null && audioFile.isCacheable() && !audioFile.type.isLiveStream()) {
                            // Group 12 queues a cacheable, non-live track without auto-play,
                            // through the bound service or a DOWNLOAD intent.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioFile.uri);
                            } else {
                                Intent intent = new Intent("com.norterio.mckekeleutozen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.norterio.mckekeleutozen.extra.FROM_URI", audioFile.uri);
                                intent.putExtra("com.norterio.mckekeleutozen.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    break;
                }

                case 13: {
                    handled = true;

                    // Group 13 cancels a download, and acts only through a bound cache service.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioFile = playlist.getItem(selectedPosition);
                        if (audioFile != null) {
                            audioCacheService.cancelDownload(audioFile.uri);
                        }
                    }
                    break;
                }

                case 19: {
                    handled = true;
                    if (playlist != null) {
                        AudioItem audioFile = playlist.getItem(selectedPosition);
                        if (audioFile != null) {
                            // Group 19 deletes the cached file, through the bound service or a
                            // DELETE intent.
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioFile.uri);
                            } else {
                                Intent intent = new Intent("com.norterio.mckekeleutozen.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.norterio.mckekeleutozen.extra.FROM_URI", audioFile.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case 14:
                case 15: {
                    handled = true;
                    // Groups 14 and 15 both play the selected track.
                    playTrack(selectedPosition);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16: // pause
                {
                    handled = true;

                    // Pause (16) and stop (17) act only when the selected position is the current
                    // track of the service's playlist, so they never affect playback of another
                    // list.
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = false;
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(selectedPosition)) {
                                samePlaylist = true;
                            }
                        }
                        if (samePlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case 17: // stop
                {
                    handled = true;

                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = false;
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(selectedPosition)) {
                                samePlaylist = true;
                            }
                        }
                        if (samePlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case 4: {
                    handled = true;
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(selectedPosition);
                            if (audioItem != null) {
                                // Share uses describeItem for the selected track and falls back to
                                // the app name when that comes back empty.
                                String shareLine = describeItem(audioItem);
                                if (shareLine.length() == 0) {
                                    String siteName = AppInfo.getName(this, appNameResId);
                                    shareLine = getString(R.string.listening_to, siteName);
                                }
                                intentToStart = new Intent(Intent.ACTION_SEND);
                                intentToStart.setType("text/plain");
                                intentToStart.putExtra(Intent.EXTRA_TEXT, shareLine);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intentToStart != null) {
                            startActivity(intentToStart);
                        }
                    }
                    break;
                }

                case 6: {
                    handled = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedPosition);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // pendingItem must be set before showDialog(3), because
                            // onPrepareDialog reads it to start the lookup.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }

                    break;
                }

                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * The list this screen shows; null until built in onCreate or delivered by the manager, and
     * replaced by the service's instance in onServiceConnected when both are the same playlist.
     */
    private Playlist playlist;
    /**
     * Whether the resource arrays describe an expandable playlist; it selects manager loading over
     * synchronous building, enables the refresh item and triggers a save in onStop.
     */
    private boolean playlistExpandable;
}
