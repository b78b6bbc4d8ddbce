/*
 * Drives a music player screen. It lists a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloaded copies, and mirrors their state in the play,
 * pause, seek, shuffle and repeat controls. The playlist is either built at once from resource
 * arrays or loaded or expanded by Audio538714_PlaylistManager. Results from the manager arrive as
 * local broadcasts, as do playback and ringtone events. onStart binds the services and registers
 * the receivers, and onStop undoes both, so service and receiver fields can be null between those
 * calls. Shuffle and repeat modes persist in a named preferences file, while the list scroll
 * position goes to the activity's own preferences.
 */
package com.norterio.mckekeleutozen;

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
 * Serves as click listener for the control buttons and as both item-click and context-menu
 * listener for PlaylistAdapter; refreshAdapter passes this activity in all three roles when it
 * creates the adapter.
 */
public class Audio538714 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // Messages received from audio service
    private static final String AUDIO_STATE_CHANGED_ACTION = "com.norterio.mckekeleutozen.broadcast.STATE_CHANGED";
    private static final String AUDIO_NOW_PLAYING_TEXT_CHANGED_ACTION = "com.norterio.mckekeleutozen.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String AUDIO_TRACK_CHANGED_ACTION = "com.norterio.mckekeleutozen.broadcast.TRACK_CHANGED";
    private static final String AUDIO_POSITION_CHANGED_ACTION = "com.norterio.mckekeleutozen.broadcast.POSITION_CHANGED";
    private static final String AUDIO_ERROR_ACTION = "com.norterio.mckekeleutozen.broadcast.ERROR";

    // Messages received from SetRingtoneService
    private static final String RINGTONE_SET_ACTION = "com.norterio.mckekeleutozen.SetRingtoneService.RINGTONE_SET";
    private static final String SET_RINGTONE_ERROR_ACTION = "com.norterio.mckekeleutozen.SetRingtoneService.ERROR";

    // Messages received from Audio538714_PlaylistManager
    private static final String PLAYLIST_LOADED_ACTION = "com.norterio.mckekeleutozen.Audio538714.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.norterio.mckekeleutozen.Audio538714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.norterio.mckekeleutozen.Audio538714.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION = "com.norterio.mckekeleutozen.Audio538714.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_MGR_ERROR_ACTION = "com.norterio.mckekeleutozen.Audio538714.PlaylistManager.broadcast.ERROR";

    // Intent extras
    private static final String EXTRA_TRACK_INDEX = "com.norterio.mckekeleutozen.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.norterio.mckekeleutozen.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.norterio.mckekeleutozen.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.norterio.mckekeleutozen.extra.AUTOPLAY";
    private static final String EXTRA_PLAYLIST_FILENAME = "com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME";
    private static final String AUDIO_CACHE_DOWNLOAD_ACTION = "com.norterio.mckekeleutozen.AudioCache.action.DOWNLOAD";

    // Request codes for permissions
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone, notification or alarm request once access has been granted.
     */
    private static final int WRITE_SETTINGS = 50;

    // Sound types passed to SetRingtoneService
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION = 2;
    /**
     * The SET_* values 1, 2 and 4 go to SetRingtoneService as the RINGTONE_TYPE extra;
     * getSetTypeLabel accepts only these three and throws for any other value.
     */
    private static final int SET_ALARM = 4;

    /**
     * Sentinel meaning "resolve the color from the toolbar theme". As an int it equals 0xFFFFFFFF,
     * so an opaque white passed to applyToolbarTheme or onToolbarSwatchReady is treated as the
     * sentinel as well.
     */
    private static final int NEED_TOOLBAR_COLOR = -1;

    private static final String AUDIO_EVENT_TYPE = "Audio";

    /**
     * File name given to the playlist manager for load, save and expand requests, and used to
     * build the reload intent that travels with a download-and-play request.
     */
    private static final String PLAYLIST_FILENAME = "Audio538714_playlist.json";
    /**
     * Set as the playlist's folder; onPrepareDialog joins playlist.folder and a track name with
     * "/" before opening an asset descriptor.
     */
    private static final String PLAYLIST_FOLDER = "Audio538714/playlist_980010_245788_538714";

    /**
     * LIST_INDEX, PLAYER_STATE and CURRENT_TRACK are keys in the getPreferences file written by
     * savePlaybackState; refreshAdapter reads LIST_INDEX back to restore the scroll position.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Name of the preferences file that getPrefs opens; it holds PLAYLIST_MODE and REPEAT_MODE and
     * is separate from the getPreferences file used for scroll position.
     */
    private static final String AUDIO_PREFS_NAME = "com.norterio.mckekeleutozen.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * These keys, down to TRACK_INFO_SCROLL_Y, name Bundle entries written in onSaveInstanceState
     * and read back in onCreate.
     */
    private static final String REFRESH_NEEDED = "NeedRefreshAction";
    private static final String PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String GETTING_PENDING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATUS_TEXT = "StatusText";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static boolean initialized = true;

    private static AndromoActivity.ToolbarThemePolicy parentChecker = new AndromoActivity.ToolbarThemePolicy();

    /**
     * Starts at -1 and is filled from AppInfo.getNameResId in onCreate; the share paths later pass
     * it to AppInfo.getName to get the fallback name.
     */
    int themeColor = -1;

    // Async tasks
    TrackInfoTask metadataTask;
    /**
     * Started on each cache-service connection and cancelled in onStop; only the latest reference
     * is kept, so a new connection replaces the field.
     */
    private CacheSyncTask cacheSyncTask;

    // Action View management
    private MenuItem refreshMenuItem;
    private LocalBroadcastManager broadcastManager;

    // Player controls
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    // AudioPlayer service objects
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop. Together with serviceBound it stops onStart
     * from binding twice, and it lets onStop unbind a bind whose connection callback has not
     * arrived yet.
     */
    private boolean serviceBinding = false;
    /**
     * Takes bindService's return value in onStart and is set again in onServiceConnected; onStop
     * unbinds only while it is true, and a failed bind leaves it false so the next onStart
     * retries.
     */
    private boolean cacheBound;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioCacheApi cacheClient;
    private AudioServiceReceiver audioServiceReceiver;
    private Playlist playlist;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * pendingIndex receives the REQUEST_* code of a ringtone, notification or alarm request that
     * is waiting on a permission, and pendingType receives the track index. saveTrackToStorage and
     * requestSettingsPermission store them in that order, and -1 in either field means nothing is
     * pending.
     */
    private int pendingIndex = -1;
    private int pendingType = -1;

    /**
     * Track whose info dialog is being prepared. The context menu sets it before showDialog(3), it
     * is saved across recreation, and it is cleared when the metadata work finishes or is
     * cancelled.
     */
    AudioItem pendingItem;

    /**
     * A live-stream URI that isNewHtml rejects, so onPrepareDialog opens the dialog without
     * fetching metadata for it; it is saved in and restored from the instance state.
     */
    volatile String lastBadHtml;

    // View objects
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    // Track info dialog
    private View trackInfoView;

    // UI strings
    private String statusText;

    /**
     * When true, refreshAdapter or onServiceConnected starts track 0 and clears the flag; onCreate
     * sets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Keeps the refresh menu item in onCreateOptionsMenu; it is true when the playlist is
     * expandable and survives recreation through the Bundle.
     */
    private boolean refreshNeeded;
    /**
     * Set when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
     * shows the spinner once the item is created.
     */
    private boolean progressPending;

    // Tracks whether or not playlist is expandable
    private boolean playlistExpandable;
    /**
     * True while the track-info dialog (id 2) is open. Its OK and cancel listeners clear it, it is
     * saved across recreation, and while it is true onCreate requests a max age of 0 instead of
     * one day.
     */
    boolean showingTrackInfo;

    private boolean inTransition;

    // Track info
    String trackShoutcast;
    String trackTitle;
    String trackArtist;
    String trackYear;
    String trackAlbum;
    String trackDescription;
    /**
     * Scroll offset of the description, captured in onSaveInstanceState and reapplied by a posted
     * scroll in onPrepareDialog.
     */
    int trackInfoScrollY;
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * Reused by showToast, so rapid mode changes replace the text of one toast instead of queueing
     * several.
     */
    private Toast toast = null;

    // Color resources
    private int toolbarColor;
    /**
     * activeColor and inactiveColor start at the same value and are replaced by applyToolbarTheme;
     * the shuffle and repeat indicators use activeColor when their mode is on.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    // Ringtone settings
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;

    /**
     * Flipped by each blinker tick, so the current-time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Built with the no-argument constructor on the thread that creates the activity, so Runnables
     * posted from the metadata callbacks run on that thread's looper.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when it is absent.
     * refreshAdapter or onServiceConnected uses it once, whichever runs first with both a playlist
     * and a service present.
     */
    private int autoPlayTrack = -1;

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio538714_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return AUDIO_EVENT_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Up navigation to the parent is allowed only when the shared toolbar theme policy matches
        // "material".
        return parentChecker.matchesTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Cancels any running track-info task with interruption, and drops the pending item and the
     * service reference before the superclass tears the activity down.
     */
    @Override
    protected void onDestroy()
    {
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Routes control-button clicks by view id. Play, pause and stop act only when the service is
     * bound. Prev and next fall back to moving the local playlist when the service is playing
     * something else.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            // Hands the service this playlist and asks it to play the playlist's current index, or
            // 0 without a playlist; player type 0 is the same value onStart binds with.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else
            if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else
            if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else
            if (id == R.id.prev)
            {
                // When the service is on this playlist it moves the track itself. Otherwise only
                // the local current index moves and the list is redrawn, so nothing starts
                // playing.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else
            if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else
            if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL is
                // switched to SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else
            if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the toolbar menu. Share is pinned to the bar when shareInActionBar is set and removed
     * otherwise, and refresh exists only while refreshNeeded holds. refreshMenuItem is kept for
     * showRefreshSpinner and hideRefreshSpinner, and a spinner requested earlier (progressPending)
     * is shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                showRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens and checks the submenu entries that match the current shuffle
     * and repeat modes; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the "off" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                item = subMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int id;
                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                item = subMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled decides the return value: true stops here, while false passes the item on to the
        // superclass at the end.
        boolean handled = true;
        int id = item.getItemId();

        switch (id)
        {
            // Uses what the service is playing first: its now-playing text (unless it equals
            // no_track) plus the URI for remote items. Without a prepared service it describes the
            // local current track. If the message is still empty, it falls back to listening_to
            // filled with the app name.
            case R.id.share:
            {
                String message = "";

                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null)
                    {
                        if (item2.isRemote())
                        {
                            if (message.length() > 0)
                            {
                                message += " ";
                            }

                            message += item2.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    message = describeTrack(playlist.getCurrentItem());
                }

                if (message.length() == 0)
                {
                    String radioName = AppInfo.getName(this, themeColor);
                    message = getString(R.string.listening_to, radioName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            }

            // The shuffle items are passed on to the superclass as well
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Repeat entries are consumed only when there is a playlist; without one they pass to
            // the superclass and the mode stays as it is.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;

            // Saves the scroll position before asking the playlist manager to rebuild the playlist
            // from the resource arrays.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
                break;

            default:
                handled = false;

                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Negative indices from the adapter are ignored; any other index starts playback through
     * playTrackAt.
     */
    @Override
    public void onItemClick(int index)
    {
        if (index >= 0)
        {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row. Every entry uses the track index as its item id and
     * encodes the action in its group id: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. onContextItemSelected decodes that pair, and the ringtone entry appears only on
     * devices with a phone radio.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index)
    {
        if (playlist == null || !playlist.isValidIndex(index))
        {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null)
        {
            // The info entry is added only when the item exists; a null item gets a generic header
            // but still gets the remaining entries.
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        int itemId;
        int groupId;

        if (ringtoneEnabled && hasPhoneService())
        {
            itemId = index;
            groupId = 1;
            menu.add(groupId, itemId, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled)
        {
            itemId = index;
            groupId = 2;
            menu.add(groupId, itemId, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled)
        {
            itemId = index;
            groupId = 3;
            menu.add(groupId, itemId, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled)
        {
            itemId = index;
            groupId = 4;
            menu.add(groupId, itemId, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Reads the track index from the item id and the action from the group id, and sends an index
     * of -1 straight to the superclass. A group handled by a case here returns true even when its
     * branch did nothing, because each break lands on the return true after the switch. Only
     * unknown groups reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index != -1)
        {
            switch (item.getGroupId())
            {
                // Shares describeTrack for the chosen item, with the app-name fallback; it shows a
                // toast when there is no playlist or no item at that index.
                case 4:
                    if (shareEnabled)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                String message = describeTrack(audioItem);

                                if (message.length() == 0)
                                {
                                    String radioName = AppInfo.getName(this, themeColor);
                                    message = getString(R.string.listening_to, radioName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                // Ringtone, notification and alarm share one flow. With write-settings access, the
                // track goes to saveTrackToStorage, which checks the storage permission next.
                // Without that access, the user is first sent to the system settings screen, and
                // onActivityResult resumes the request.
                case 1:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            saveTrackToStorage(REQUEST_RINGTONE, index);
                            return true;
                        }
                        else
                        {
                            requestSettingsPermission(REQUEST_RINGTONE, index);
                            return true;
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            saveTrackToStorage(REQUEST_NOTIFICATION, index);
                            return true;
                        }
                        else
                        {
                            requestSettingsPermission(REQUEST_NOTIFICATION, index);
                            return true;
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            saveTrackToStorage(REQUEST_ALARM, index);
                            return true;
                        }
                        else
                        {
                            requestSettingsPermission(REQUEST_ALARM, index);
                            return true;
                        }
                    }
                    break;

                // Track info: the item becomes pendingItem and dialog 3, the progress dialog, is
                // shown. onPrepareDialog then starts the metadata work that ends in dialog 2.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem selItem = playlist.getItem(index);
                        if (selItem != null)
                        {
                            selItem.type.isLiveStream();
                            pendingItem = selItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Deletes the cached copy, directly on the bound cache service or through a DELETE
                // intent to AudioCacheService when it is not bound.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem selItem = playlist.getItem(index);
                        if (selItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteFile(selItem.uri);
                                return true;
                            }
                            else
                            {
                                Intent intent = new Intent("com.norterio.mckekeleutozen.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, selItem.uri);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;

                // Pause (16) and stop (17) act only when the chosen row is the current track of
                // the playlist the service is playing; autostart is switched off before the intent
                // is sent.
                case 16:
                    if (audioService != null && playlist != null
                        && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null
                        && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                    break;

                // Restart from the beginning. For the service's current track, it seeks to 0 and
                // resets the cached progress. For any other track, only the cached progress is
                // reset, which needs the cache service. The list is redrawn when either happened.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean localTrack = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.updateProgress(playlist.getUri(index), 0);
                            }
                            localTrack = true;
                        }
                        else if (cacheService != null)
                        {
                            String uri = playlist.getUri(index);
                            cacheService.updateProgress(uri, 0);
                            localTrack = true;
                        }
                        if (localTrack)
                        {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                // Download then play, only for cacheable items that are not live streams. A
                // PendingIntent for AudioService's PLAY action carries the index, the playlist id,
                // the manager prefix, the title and a nested PendingIntent that reloads the
                // playlist file. This lets playback start after the download without this
                // activity. Each PendingIntent gets its own code from RequestCodes.next().
                case 11:
                    if (playlist != null)
                    {
                        AudioItem selItem = playlist.getItem(index);
                        if (selItem != null && selItem.isCacheable() && !selItem.type.isLiveStream())
                        {
                            int requestCode = RequestCodes.next();

                            // Creates an Intent for starting the AudioService
                            Playlist currentPlaylist = this.playlist;
                            String title = selItem.title;
                            Intent playerIntent = new Intent("com.norterio.mckekeleutozen.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playerIntent.putExtra(EXTRA_TRACK_INDEX, index);
                            playerIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

                            if (currentPlaylist != null)
                            {
                                playerIntent.putExtra("com.norterio.mckekeleutozen.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playerIntent.putExtra("com.norterio.mckekeleutozen.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio538714_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty())
                            {
                                playerIntent.putExtra("com.norterio.mckekeleutozen.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio538714_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
                            playerIntent.putExtra("com.norterio.mckekeleutozen.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent intent = PendingIntent.getService(this, requestCode,
                                    playerIntent, 0);
                            if (intent != null)
                            {
                                // With the cache service bound, the download starts directly;
                                // otherwise a DOWNLOAD intent with autoplay set and the
                                // PendingIntent attached starts the service.
                                if (cacheService != null)
                                {
                                    cacheService.download(selItem.uri, false, true, intent);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent(AUDIO_CACHE_DOWNLOAD_ACTION, null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra(EXTRA_FROM_URI, selItem.uri);
                                    cacheIntent.putExtra(EXTRA_AUTOPLAY, true);
                                    cacheIntent.putExtra("com.norterio.mckekeleutozen.extra.AUTOPLAY_INTENT", intent);
                                    startService(cacheIntent);
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;

                // Queues a download without autoplay, with the same cacheable and non-live checks
                // as the download-then-play case.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem selItem = playlist.getItem(index);
                        if (selItem != null && selItem.isCacheable() && !selItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.queueDownload(selItem.uri);
                                return true;
                            }
                            else
                            {
                                Intent intent = new Intent(AUDIO_CACHE_DOWNLOAD_ACTION, null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, selItem.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;

                // Cancelling works only through a bound cache service; there is no intent fallback
                // in this case.
                case 13:
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem selItem = playlist.getItem(index);
                        if (selItem != null)
                        {
                            cacheService.cancelDownload(selItem.uri);
                            return true;
                        }
                    }
                    break;

                // Both play groups start the track the same way a row tap does.
                case 14:
                case 15:
                    playTrackAt(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Initializes application state
     *
     * @param savedInstanceState current activity state
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order matters here. The controls stub is inflated before the buttons are looked up, and
        // the recycler and layout manager exist before refreshAdapter can run. Saved state is
        // restored before the load path is chosen, because it decides maxAge and
        // playlistExpandable.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio538714_activity_title);

        // The stub is replaced by R.layout.music_controls; NO_ID keeps the inflated root's own id
        // instead of overwriting it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Button fields are looked up only while still null, the same lazy pattern that
        // updatePlayPauseButtons uses.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Skip button setup
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        // Shuffle button setup
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        // Repeat button setup
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        recycler = (RecyclerView) findViewById(R.id.recycler);

        // The recycler is used without a null check, so audio_main must contain R.id.recycler; a
        // fixed size lets it skip resizing itself when adapter contents change.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Fills themeColor from AppInfo.getNameResId while it still holds its initial -1.
        if (themeColor == -1)
        {
            themeColor = AppInfo.getNameResId(this);
        }

        boolean needPendingTrackInfo = false;

        // Restores the track-info and spinner state. needPendingTrackInfo becomes true when the
        // dialog was open or a metadata fetch was in progress, and statusText is put back into the
        // title view.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            needPendingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingItem = savedInstanceState.getParcelable(GETTING_PENDING_TRACK_INFO);
            if (pendingItem != null)
            {
                needPendingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(PROGRESS_PENDING);
            refreshNeeded = savedInstanceState.getBoolean(REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // A missing "AutoPlayTrack" extra leaves autoPlayTrack at -1, which disables autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the playlist manager is not already loading, this chooses between loading a saved
        // expandable playlist and building one directly from the resource arrays. If it is
        // loading, its broadcast will deliver the playlist, so only the flags and the spinner are
        // restored.
        if (!Audio538714_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio538714_track_types,
                R.array.Audio538714_track_files);

            if (playlistExpandable)
            {
                refreshNeeded = true;

                // 86400000 ms is 24 × 60 × 60 × 1000, which is one day; while track info is
                // showing or pending, the max age is 0 instead.
                long maxAge = (!showingTrackInfo && !needPendingTrackInfo) ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.norterio.mckekeleutozen.Audio538714.PlaylistManager.action.LOAD", null,
                    this, Audio538714_PlaylistManager.class);
                loadIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
                loadIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            }
            else
            {
                // For a non-expandable playlist, the list is built synchronously from the four
                // resource arrays, with the stored shuffle and repeat modes and the class name as
                // its id, and is shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = PLAYLIST_FOLDER;
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio538714_track_files,
                        R.array.Audio538714_track_titles, R.array.Audio538714_track_descriptions,
                        R.array.Audio538714_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }
        else
        {
            // After recreation, playlistExpandable and refreshNeeded come from the Bundle, so they
            // are recomputed only on a fresh start.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio538714_track_types,
                    R.array.Audio538714_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio538714_PlaylistManager.isExpanding(this))
            {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.load();

        // Rotation is read once here and keeps its -1 default when no display is returned.
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            rotation = defaultDisplay.getRotation();
        }

        // Passing the sentinel makes applyToolbarTheme take its colors from the toolbar theme;
        // onToolbarSwatchReady may repaint later with a swatch color.
        applyToolbarTheme(NEED_TOOLBAR_COLOR);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Marks the instance as being retained across a configuration change before delegating to the
     * superclass.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        inTransition = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Creates the managed dialogs. Id 2 is the track-info dialog built around audio_track_info,
     * and id 3 is an indeterminate progress dialog shown while metadata loads. OK and cancel on
     * dialog 2 both clear showingTrackInfo, so a later recreation does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            // Case for track info dialog.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Case for progress dialog while getting track info.
            case 3:
                ProgressDialog pdlg = new ProgressDialog(this);
                pdlg.setMessage(getString(R.string.getting_track_info));
                pdlg.setIndeterminate(true);
                // Cancelling the progress dialog cancels the metadata task and removes the dialog,
                // so the next request builds a fresh one; when no task is running, cancelling only
                // dismisses it.
                pdlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface arg0)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            Audio538714.this.removeDialog(3);
                        }
                    }
                });

                dialog = pdlg;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs before each showing of a managed dialog. For dialog 2 it fills the view from the track*
     * fields. For dialog 3 it starts the metadata work for pendingItem, whose callback ends in
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                // Filling is skipped when no info request is active or when the dialog's view has
                // not been inflated yet.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    break;
                }

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    String text;
                    if (trackTitle != null && trackTitle.length() > 0)
                    {
                        text = trackTitle;
                    }
                    else
                    {
                        text = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(text);
                }

                // Each optional field (artist, album, year, stream stats, description) has a
                // heading, a divider line and a text view. All three are hidden when the value is
                // null or empty, so an empty trackYear removes the whole year row.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackArtist != null && trackArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackAlbum != null && trackAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackYear != null && trackYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackShoutcast != null && trackShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackDescription != null && trackDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the new text has been laid
                        // out; scrolling at once could be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }

                }

                break;

            // Live streams fetch stream metadata by URI unless isNewHtml rejects it (null, or
            // equal to lastBadHtml); in that case the dialog opens at once with empty metadata.
            // Other items read their tags either from an asset descriptor or from the file URI.
            case 3:
                AudioItem playlistItem = pendingItem;
                if (playlistItem != null)
                {
                    if (playlistItem.type.isLiveStream())
                    {
                        String html = playlistItem.uri;

                        if (isNewHtml(html))
                        {
                            pendingItem = playlistItem;

                            AudioPlaylistCallback callback = new AudioPlaylistCallback(this, playlistItem);
                            MetadataLoadTask shoutcastTask = new MetadataLoadTask(callback);
                            metadataTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{html});
                        }
                        else
                        {
                            showTrackInfo(playlistItem, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingItem = playlistItem;

                        AudioInfoCallback callback = new AudioInfoCallback(this, playlistItem);
                        if (playlistItem.isAsset())
                        {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            metadataTask = assetTask;
                            try
                            {
                                String track = playlistItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "Audio538714/playlist_980010_245788_538714" and
                                // track "a.mp3" open
                                // "Audio538714/playlist_980010_245788_538714/a.mp3"; a null or
                                // empty folder opens the track name alone.
                                String assetFullName = track;

                                if (folder != null && !"".equals(folder))
                                {
                                    assetFullName = folder + "/" + track;
                                }

                                AssetFileDescriptor fd = getAssets().openFd(assetFullName);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the task and the pending item are
                                // dropped and ShowAudioInfoTask is posted with the item instead of
                                // running the task.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new ShowAudioInfoTask(this, playlistItem));
                                }
                            }
                        }
                        else
                        {
                            FileMetadataTask fileTask = new FileMetadataTask(callback);
                            metadataTask = fileTask;
                            fileTask.execute(new String[]{playlistItem.uri});
                        }
                    }
                }
                else if (handler != null)
                {
                    // Without a pendingItem, an error task is posted instead of a fetch.
                    handler.post(new ShowTrackInfoErrorTask(this));
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AdManager.load();
    }

    /** Saves state */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // always call the super implementation
        super.onSaveInstanceState(savedInstanceState);

        // pendingItem is stored only when set, so on recreation onCreate reads null and takes the
        // pending-info path only when a fetch was in progress.
        if (pendingItem != null)
        {
            savedInstanceState.putParcelable(GETTING_PENDING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(LAST_BAD_7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The live scroll offset is read from the dialog's scroll view only while it is showing;
        // otherwise no offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackDescription);
        savedInstanceState.putBoolean(PROGRESS_PENDING, progressPending);
        savedInstanceState.putBoolean(REFRESH_NEEDED, refreshNeeded);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the system write-settings screen. If access was granted, the stored request is
        // replayed through saveTrackToStorage, with pendingIndex as the REQUEST_* code and
        // pendingType as the index. If not, the request is dropped.
        if (requestCode == WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingIndex != -1 && pendingType != -1)
                {
                    saveTrackToStorage(pendingIndex, pendingType);
                }
            }
            else
            {
                // Reset request
                pendingIndex = -1;
                pendingType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Counterpart of onStop. It reads the player type, binds the audio and cache services if they
     * are not yet bound, registers the three local receivers and syncs the controls. Until
     * onServiceConnected runs, audioService may be null, and updatePlayerControls then shows the
     * idle state.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playbackSource = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            // Binds to the AudioService
            serviceBinding = true;

            // Binds with the START action and player type 0; BIND_AUTO_CREATE creates the service
            // when it is not running.
            Intent intent = new Intent("com.norterio.mckekeleutozen.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            cacheBound = bindService(new Intent("com.norterio.mckekeleutozen.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters and nulls it, so registrations do not stack across start/stop cycles.
        if (audioServiceReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter(AUDIO_STATE_CHANGED_ACTION);
            audioFilter.addAction(AUDIO_NOW_PLAYING_TEXT_CHANGED_ACTION);
            audioFilter.addAction(AUDIO_POSITION_CHANGED_ACTION);
            audioFilter.addAction(AUDIO_TRACK_CHANGED_ACTION);
            audioFilter.addAction(AUDIO_ERROR_ACTION);
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter setFilter = new IntentFilter(RINGTONE_SET_ACTION);
            setFilter.addAction(SET_RINGTONE_ERROR_ACTION);
            setFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, setFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter(PLAYLIST_LOADED_ACTION);
            playlistFilter.addAction(PLAYLIST_NOT_LOADED_ACTION);
            playlistFilter.addAction(PLAYLIST_SAVED_ACTION);
            playlistFilter.addAction(PLAYLIST_EXPANDED_ACTION);
            playlistFilter.addAction(PLAYLIST_MGR_ERROR_ACTION);
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        updatePlayerControls();
    }

    /**
     * Updates the player controls.
     */
    private void updatePlayerControls()
    {
        // Set up seekbar & time display

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The seek bar is looked up again on each call because onStop clears the field. When the
        // service is absent or on another playlist, everything resets to an idle view; otherwise
        // the bar, times and title come from the service.
        if (seekBar != null)
        {
            if (audioService == null || !isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when none is known or it reads no_track;
                    // playTrackAt nulls titleView to force this refresh after a track change.
                    if (titleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track)))
                    {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    String timeText;
                    int position = audioService.getCurrentPosition();

                    // getCurrentPosition and getDuration use -1 for an unknown value, and both
                    // labels then read "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);

                    int duration = audioService.getDuration();
                    timeText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(timeText);

                    // The progress poller starts only while playing, and it re-posts itself every
                    // 1000 ms for as long as isPlaying stays true.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each call. Only user drags are sent to the
                // service, and only when the service is on this playlist, but the time label
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingCurrentPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * On bind, takes the service instance and reconciles playlists. An empty service playlist
     * receives ours. If the service already has a playlist that isSameAs ours, our field takes the
     * service's instance so index and state are shared, and the adapter is pointed at it. A
     * pending autoplay then starts if the service is stopped, or paused on a different playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() // Defines callbacks for service binding, passed to bindService()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Cast the IBinder and get the AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updatePlayerControls();

            if (audioService != null && isPlayingCurrentPlaylist())
            {
                // A paused track makes the time display blink.
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null) { blinker.start(); }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(currentPlaylist))
                {
                    playlist = currentPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                if (autoPlayTrack >= 0)
                {
                    // This check runs after the reconciliation above, so a service that was just
                    // given our playlist counts as the same one, and a service paused on our
                    // playlist stays paused.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag is cleared here; the audioService reference stays until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On bind, points the cache service at its data files and starts a CacheSyncTask that
     * reconciles cache flags with the playlist. On disconnect, it clears cacheBound and
     * cacheClient but leaves cacheService set.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfAvailable("Audio538714_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio538714.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            cacheClient = null;
        }
    };

    /*
     * Keeps playing progress bar in sync with player progress.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Posted on the seek bar. It reads the position from the service and schedules itself
            // again after 1000 ms only while playing, so pausing or stopping ends the loop.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    String seekText;
                    int position = audioService.getCurrentPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        seekText = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        seekText = "0:00";
                    }
                    setCurrentTime(seekText);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Stops the blinker and forces the time view visible, so a blink caught mid-cycle cannot leave
     * it hidden; it does nothing until the time view has been looked up.
     */
    private void stopBlinking()
    {
        if (blinker != null)
        {
            if (currentTimeView != null)
            {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each tick applies blinkVisible and then flips it, so successive ticks alternate between
     * visible and invisible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Maps a SET_* type to its label for toasts; any value other than 1, 2 or 4 throws
     * IllegalArgumentException.
     */
    private String getSetTypeLabel(int type)
    {
        int resId;
        switch (type)
        {
            case SET_RINGTONE:
                resId = R.string.ringtone;
                break;

            case SET_ALARM:
                resId = R.string.alarm_sound;
                break;

            case SET_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /*
     * When user touches file in playlist...
     */
    private void playTrackAt(int index)
    {
        // Moves the playlist's current index first, then plays only when the adapter has an item
        // at that index and the service is bound; without a service, only the highlighted row
        // changes.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            // Set specified track index & start playback on audio service
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            // Send start action to service for playback
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);

            // Clearing titleView makes updatePlayerControls read the now-playing text again for
            // the new track.
            titleView = null;

            // Bind to AudioService and update player controls
            if (!serviceBound)
            {
                // If the service is not bound yet, it binds with the same play intent, and the
                // controls update from onServiceConnected.
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerControls();
            }
        }
    }

    /**
     * Handles playlist manager broadcasts. Loaded and expanded both adopt the manager's current
     * playlist, keep the user's shuffle and repeat modes, push the list to the service and redraw.
     * "Not loaded" falls back to expanding, and among the errors only an expansion error has an
     * effect, which is to stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (PLAYLIST_LOADED_ACTION.equals(action))
            {
                // Evaluated before the playlist field is replaced, so it compares the service with
                // the old playlist; it is true when the service has no playlist or was on this
                // screen's playlist.
                boolean needToSetTrackIndex = audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio538714_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio538714.this.playlist = playlist;
                    Audio538714.this.playlist.repeatMode = repeatMode;
                    Audio538714.this.playlist.shuffleMode = shuffleMode;

                    // applyPlaylistToService keeps the service's current track selected in the new
                    // list before the list is shown.
                    applyPlaylistToService(Audio538714.this.playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded playlist is saved right away; an expanded one is not saved here,
                    // because expandPlaylist sets SAVE_AFTER_EXPANDING on the request.
                    savePlaylist();

                    if (needToSetTrackIndex)
                    {
                        audioService.setPlaylist(Audio538714.this.playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerControls();

                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null) { blinker.start(); }
                        }
                    }
                }
            }
            else
            if (PLAYLIST_NOT_LOADED_ACTION.equals(action))
            {
                expandPlaylist();
            }
            else
            if (PLAYLIST_EXPANDED_ACTION.equals(action))
            {
                // Same check as in the loaded branch, taken before the field is replaced.
                boolean needToSetTrackIndex = audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio538714_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio538714.this.playlist = playlist;
                    Audio538714.this.playlist.repeatMode = repeatMode;
                    Audio538714.this.playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(Audio538714.this.playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (needToSetTrackIndex)
                    {
                        audioService.setPlaylist(Audio538714.this.playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshSpinner();
            }
            else
            if (!PLAYLIST_SAVED_ACTION.equals(action) && PLAYLIST_MGR_ERROR_ACTION.equals(action))
            {
                // STATUS must name a PlaylistStatus constant, because valueOf throws otherwise;
                // load and save errors are ignored.
                String statusString = intent.getStringExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The SAVE intent carries only the file name, so the playlist itself is handed over through
     * setCurrentPlaylist before the service is started.
     */
    private void savePlaylist()
    {
        Intent i = new Intent("com.norterio.mckekeleutozen.Audio538714.PlaylistManager.action.SAVE", null,
                this, Audio538714_PlaylistManager.class);
        i.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        Audio538714_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!RINGTONE_SET_ACTION.equals(action))
            {
                SET_RINGTONE_ERROR_ACTION.equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /** Handlers for broadcast events from audio service */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every audio broadcast is dropped unless the service is on this screen's playlist, so
            // playback of another playlist does not change these controls.
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if (AUDIO_STATE_CHANGED_ACTION.equals(action))
            {
                String stateString = intent.getStringExtra("com.norterio.mckekeleutozen.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // STATE must name a PlaybackState constant; valueOf throws on null or unknown
                // text.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) { blinker.start(); }
                        break;

                    // Stopped resets the time and the bar, and blanks the title unless it already
                    // reads no_track.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so that row highlights follow the
                // service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (AUDIO_POSITION_CHANGED_ACTION.equals(action))
            {
                if (seekBar != null)
                {
                    // SEEK_POSITION defaults to 0 when the extra is missing.
                    int seekPosition = intent.getIntExtra("com.norterio.mckekeleutozen.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if (AUDIO_NOW_PLAYING_TEXT_CHANGED_ACTION.equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.norterio.mckekeleutozen.extra.NOW_PLAYING_TEXT");

                // Example: an empty text shows no_track. A non-empty text while stopped becomes ""
                // when a title other than no_track is showing; otherwise the new text is shown.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null &&
                         audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    // While stopped, clear the title unless it already shows "no track"
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else if (!AUDIO_TRACK_CHANGED_ACTION.equals(action) && AUDIO_ERROR_ACTION.equals(action))
            {
                // Track-changed broadcasts take no action here; errors replace the title with the
                // service's message when one is sent.
                String message = intent.getStringExtra("com.norterio.mckekeleutozen.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }

    }

    /** Builds the analytics event name */
    private static String getEventName()
    {
        // Evaluates to "audio_event": "Audio" lower-cased, followed by "_event".
        return AUDIO_EVENT_TYPE.toLowerCase() + "_event";
    }

    /**
     * Sets the Title string to be displayed in the CurrentSong TextView widget
     * @param s
     */
    private void setTrackTitle(String s)
    {
        // statusText is kept even when no view exists yet; it is saved in the instance state and
        // compared with no_track by the receivers and by updatePlayerControls.
        statusText = s;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(s);
        }
    }

    /** Helper function to update views with current playback time in clock format */
    private void setCurrentTime(String text)
    {
        // Text views are found lazily and cached in fields; a missing view turns the call into a
        // no-op.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /** Helper function to update views with total duration of current song in clock format */
    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Picks the tints for the player controls. With the sentinel, the toolbar theme's primary text
     * color becomes activeColor, and without a toolbar theme activeColor keeps its previous value.
     * inactiveColor is derived from activeColor by the theme, or equals it when there is no theme.
     * Playback controls and time texts get activeColor, while the indicators start inactive until
     * updateShuffleIcon and updateRepeatIcon retint them.
     */
    private void applyToolbarTheme(int color)
    {
        if (color == NEED_TOOLBAR_COLOR)
        {
            int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0)
            {
                Context context = ThemeUtils.loadTheme(this, themeRes);
                color = ThemeUtils.getPrimaryTextColor(context);
                activeColor = color;
            }
        }
        else
        {
            activeColor = color;
        }

        inactiveColor = activeColor;

        int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0)
        {
            Context context = ThemeUtils.loadTheme(this, themeRes);
            inactiveColor = ThemeUtils.getInactiveColor(context, activeColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null)
        {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null)
        {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null)
        {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null)
        {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null)
        {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null)
        {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Paints the controls strip with the swatch color unless it is the sentinel, then retints the
     * controls with the swatch's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != NEED_TOOLBAR_COLOR)
        {
            toolbarColor = swatchColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    /**
     * Reverses onStart. It saves an expandable playlist unless the manager is already saving,
     * stops the cache sync, unbinds both services and unregisters every receiver. titleView and
     * seekBar are cleared so the next start finds fresh views and refreshes the title.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio538714_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when bound or when a bind is still pending. audioService itself is kept until onDestroy.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /** UI Helper function to update drawable resource for play/pause buttons */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause is shown only while playing and while the service is on this playlist; in every
        // other case play is shown, so exactly one of the two found buttons is visible.
        boolean valid = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (valid)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (valid)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Scroll position and playback state are saved on every pause, so refreshAdapter can restore
     * the list position later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        inTransition = false;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers dismissal with the back button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The request code is the REQUEST_* value passed to requestPermissions. On a grant, the track
     * index held in pendingType is set as the matching sound. The pending request is cleared
     * afterwards whatever the outcome, including for codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAs(pendingType, SET_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAs(pendingType, SET_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAs(pendingType, SET_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset request
        pendingIndex = -1;
        pendingType = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.resume();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hands the playlist to the audio service, keeping the track the service is currently on.
     */
    private void applyPlaylistToService(Playlist playlist)
    {
        // Requires both a service and a playlist; when the service has no playlist yet, the new
        // one is simply handed over.
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.validate();
                // The equality test uses the playlist field, which the receivers also pass in as
                // the parameter. When the service plays a playlist that is not isSameAs the new
                // one, the method returns without touching the service.
                if (!servicePlaylist.isEqualTo((Object) this.playlist))
                {
                    if (!servicePlaylist.isSameAs(playlist))
                    {
                        return;
                    }

                    // The service's index is trusted only when its item matches the service's
                    // current item; otherwise the current item is searched for in the new list,
                    // first with indexOf and then by URI. Example: if an expansion reorders
                    // tracks, the current item at 3 in the old list may be found at 5, and 5
                    // becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = playlist.indexOf(current);
                            if (index == -1)
                            {
                                index = playlist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (playlist.isValidIndex(index))
                    {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list also takes the service's playback state, which savePlaybackState
                // later stores.
                playlist.playbackState = audioService.getState();
            }
            // startIndex is reset to 0 whenever a playlist is handed over, as in the other
            // setPlaylist calls in this class.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Refreshes playlist adapter to reflect changes made to underlying playlist.
     */
    private void refreshAdapter()
    {
        // The first call creates the adapter with this activity as item and context-menu listener;
        // later calls swap the playlist into the existing adapter. A null recycler makes the call
        // a no-op.
        if (recycler == null)
        {
            return;
        }

        if (recycler.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio538714);
            recycler.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore place in list, sort of
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // Scrolls to the first fully visible row saved by savePlaybackState, or to 0 when none was
        // saved.
        if (prefs != null)
        {
            int listIndex = prefs.getInt(LIST_INDEX, 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay mirrors onServiceConnected, and whichever of the two runs with both a playlist
        // and a service uses it up. It plays only when the service is stopped, or paused on
        // another playlist.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean autoSelect = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && autoSelect))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean autoSelect = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && autoSelect))
                {
                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources.
     */
    private void expandPlaylist()
    {
        // Create the intent
        Intent intent = new Intent("com.norterio.mckekeleutozen.Audio538714.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio538714_PlaylistManager.class);

        // An empty playlist with the folder, modes and id is published to the manager before the
        // EXPAND request. The intent carries the resource ids of the four track arrays, so the
        // service can build the tracks without this activity.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = PLAYLIST_FOLDER;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio538714_PlaylistManager.setCurrentPlaylist(builder.build());

        // Put application details in intent, so service can carry on while we go away
        intent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio538714_track_files);
        intent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio538714_track_titles);
        intent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio538714_track_descriptions);
        intent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio538714_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        showRefreshSpinner();
    }

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Retrieves current repeat mode. If not set in prefs, uses value from playlist.
     * @return repeat mode in effect
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // The stored name defaults to OFF. Enum.valueOf either returns a constant or throws, so
        // the playlist and service fallbacks below are reached only when prefs is null. A stored
        // name that is not a RepeatMode constant throws IllegalArgumentException.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE,
                            Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Retrieves current shuffle mode. If not set in prefs, uses value from playlist.
     * @return shuffle mode in effect
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same scheme as getRepeatMode, with SEQUENTIAL as the default name.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Checks the request before handing it to SetRingtoneService. External storage must be
     * mounted, the index must be valid and the item must not be a live stream; a ringtone also
     * needs a phone radio. Each failure shows a toast worded with getSetTypeLabel.
     */
    private void setTrackAs(int index, int type)
    {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!hasPhoneService() && type == SET_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }

                        // The service receives the item, the playlist folder and the SET_* type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.norterio.mckekeleutozen.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.norterio.mckekeleutozen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.norterio.mckekeleutozen.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Second gate after write-settings access: the storage permission. The request is stored
     * first, so onRequestPermissionsResult can finish it. Without the permission, it either shows
     * a rationale dialog whose OK requests the permission or requests it directly, then returns.
     * With the permission, the matching setTrackAs runs and the request is cleared.
     */
    private void saveTrackToStorage(int permissionType, int index)
    {
        pendingIndex = permissionType;
        pendingType = index;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested once they accept.

                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored REQUEST_* code is used as the permission request
                                // code, so the result lands in the matching case of
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio538714.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingIndex);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Reset request
                                pendingIndex = -1;
                                pendingType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Reset request
                        pendingIndex = -1;
                        pendingType = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, dialogListener, cancelListener);
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionType);
            return;
        }

        // Example: REQUEST_ALARM (3) with index 7 becomes setTrackAs(7, SET_ALARM), which is type
        // 4.
        switch (permissionType)
        {
            case REQUEST_RINGTONE:
                setTrackAs(index, SET_RINGTONE);
                break;

            case REQUEST_NOTIFICATION:
                setTrackAs(index, SET_NOTIFICATION);
                break;

            case REQUEST_ALARM:
                setTrackAs(index, SET_ALARM);
                break;

            default:
                break;
        }

        // Reset request
        pendingIndex = -1;
        pendingType = -1;
    }

    /**
     * Stores the request, then asks the user to open this package's system write-settings page. OK
     * starts that page for a WRITE_SETTINGS result, while Cancel or dismissal clears the request.
     */
    private void requestSettingsPermission(int permissionType, int index)
    {
        pendingIndex = permissionType;
        pendingType = index;

        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.norterio.mckekeleutozen"));

                        startActivityForResult(intent, WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Reset request
                        pendingIndex = -1;
                        pendingType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                // Reset request
                pendingIndex = -1;
                pendingType = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, dialogListener, cancelListener);
    }

    /**
     * Constructs a description of the specified track, including its title and extra details.
     * @param audioItem The audio item to describe.
     * @return
     */
    private String describeTrack(AudioItem audioItem)
    {
        // Builds the share line. With a title, any album, artist and year present are appended in
        // that order inside parentheses, separated by commas, and remote items also get their URI
        // after a space. Without a title, the URI alone is used. Example: title "Song", empty
        // album, artist "Band", year "1999" gives "Song (Band, 1999)", which is then formatted
        // into listening_to.
        String description = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                // artistOrAlbum holds the item's year field.
                String artistOrAlbum = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasArtistOrAlbum = artistOrAlbum != null && artistOrAlbum.length() > 0;

                if (hasAlbum || hasArtist || hasArtistOrAlbum)
                {
                    String albumInfo = title + " (";
                    if (hasAlbum)
                    {
                        albumInfo += album;
                        if (hasArtist)
                        {
                            albumInfo += ", " + artist;
                        }
                        if (hasArtistOrAlbum)
                        {
                            albumInfo += ", " + artistOrAlbum;
                        }
                    }
                    else if (hasArtist)
                    {
                        albumInfo += artist;
                        if (hasArtistOrAlbum)
                        {
                            albumInfo += ", " + artistOrAlbum;
                        }
                    }
                    else if (hasArtistOrAlbum)
                    {
                        albumInfo += artistOrAlbum;
                    }

                    albumInfo += ")";
                    title = albumInfo;
                }

                if (audioItem.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += audioItem.uri;
                }

                description = title;
            }
            else
            {
                String url = audioItem.uri;
                if (url != null && url.length() > 0)
                {
                    description = audioItem.uri;
                }

            }
        }

        return getString(R.string.listening_to, description);
    }

    private boolean isNewHtml(String html)
    {
        // Returns false for null and for the URI held in lastBadHtml, and true for any other URI.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Creates or updates a toast to show text passed in.
     * @param text The message to display
     */
    private void showToast(String text)
    {
        // Null or empty text is ignored; otherwise the single cached toast gets the new text and
        // is shown again.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                // Create a new toast
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * End point of a metadata fetch, called from the task callbacks. It clears the task and the
     * pending item at once, then on the handler's thread removes the progress dialog, fills the
     * track fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem playlistItem, final TrackMetadata result)
    {
        metadataTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    // Only a non-null result that is not the TrackMetadata.empty() instance
                    // counts, compared by reference. With stats, the title is followed by the
                    // stream's song title after a blank line, and trackShoutcast lists online
                    // state, listeners, peak, maximum and bitrate on separate lines.
                    boolean statsAvailable = result != null && result != TrackMetadata.empty();

                    if (statsAvailable)
                    {
                        String lb = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0)
                        {
                            trackTitle = playlistItem.title + lb + lb + result.getSongTitle();
                        }
                        else
                        {
                            trackTitle = playlistItem.title;
                        }
                        trackShoutcast =
                                (getString(
                                        result.online != 0
                                                ? R.string.metadata_status_online
                                                : R.string.metadata_status_offline)
                                        + lb
                                        + getString(
                                        R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners)
                                        + lb
                                        + getString(R.string.metadata_peak_listeners,
                                        result.peakListeners)
                                        + lb
                                        + getString(R.string.metadata_max_listeners,
                                        result.maxListeners)
                                        + lb
                                        + getString(R.string.metadata_bitrate,
                                        result.bitrate));
                    }
                    else
                    {
                        trackTitle = playlistItem.title;
                        trackShoutcast = "";
                    }

                    // Artist, album and year are blanked, so their rows are hidden; the
                    // description comes from the playlist item, and the scroll starts at the top.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = playlistItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(playlistItem.uri);
                }
            });
        }
    }
    // Track-info methods called by AudioInfoCallback and ShowAudioInfoTask.
    void hideTrackInfoProgress() { metadataTask = null; pendingItem = null; }
    void updateTrackInfoFields() { }
    void resetTrackInfoState() { trackInfoScrollY = 0; }

    // Private helper methods
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        // SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other mode
        // reset to the shuffle icon with the inactive tint.
        ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be the same
     * object after onServiceConnected. Turning shuffle on shuffles the local list, and the service
     * list is shuffled only when hasSameOrder says its order differs from ours. The mode is
     * committed synchronously, and a toast appears only for non-empty text, which the menu path
     * passes as null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; OFF and ALL_TRACKS share the repeat drawable and
     * differ by the inactive or active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service, the local playlist and the icon, then commits it to prefs so
     * getRepeatMode returns it on later starts.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Stores the first fully visible row (0 when there is none, such as for an empty list) and,
     * when there is a playlist, its playback state name and current index in the activity's
     * preferences.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX, listIndex);
                    if (playlist != null)
                    {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The central test for whether service events and controls belong to this screen: a bound
     * service whose playlist isSameAs ours.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Displays the progress bar. If the action item isn't available yet, it is shown once it is.
     */
    private void showRefreshSpinner()
    {
        // Expanding the action view shows the progress; before the menu exists, progressPending
        // defers this to onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * Hides the progress bar.
     */
    private void hideRefreshSpinner()
    {
        // progressPending is cleared even without a menu item, so a deferred spinner is cancelled
        // too.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Below API level M there is no runtime check for writing system settings, so the method
     * returns true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Returns false only when a TelephonyManager reports PHONE_TYPE_NONE; a missing
     * TelephonyManager counts as having phone service.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telMan = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telMan != null)
        {
            // PHONE_TYPE_NONE means no mobile network
            return telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return true;
    }

    /**
     * Brings the cache state of the playlist's tracks in line with the files and the player.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set before execute; the task reaches the activity's playlist, services and recycler
         * through this reference.
         */
        Audio538714 owner;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            // Runs off the main thread over every playlist item until the task is cancelled, and
            // returns whether any cache entry changed.
            boolean modified = false;
            Playlist currentPlaylist = owner.playlist;
            if (currentPlaylist != null && owner.cacheService != null)
            {
                // hasCache below requires isCacheEnabled() to be true, a non-empty file name and
                // an existing file at getFilePath; with caching disabled, every cached entry is
                // therefore unmarked.
                boolean deleteOldFilesEnabled = CacheSettings.isCacheEnabled();
                boolean startCacheEnabled = CacheSettings.isPrefetchEnabled();

                if (owner.audioService != null)
                {
                    boolean onSamePlaylist = currentPlaylist.isSameAs(owner.audioService.getPlaylist());
                    // On another playlist, nowPlaying is AudioItem.empty(), so isNowPlaying is
                    // false for every row.
                    AudioItem nowPlaying = onSamePlaylist
                            ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistLength = currentPlaylist.size();
                    for (int i = 0; i < playlistLength && !isCancelled(); i++)
                    {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isNowPlaying = item.sameTrack(nowPlaying);
                            if (owner.cacheService.isAvailable(uri))
                            {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // A cached entry without its file loses the cached flag. An
                                // uncached DOWNLOADED entry becomes cached when its file exists,
                                // or drops to NONE when it does not.
                                if (cacheItem.cached)
                                {
                                    boolean hasCache = deleteOldFilesEnabled
                                            && owner.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!hasCache)
                                    {
                                        owner.cacheService.setCached(uri, false);
                                        modified = true;
                                    }
                                }
                                else
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean hasCache = deleteOldFilesEnabled
                                            && owner.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (hasCache)
                                    {
                                        owner.cacheService.setCached(uri, true);
                                    }
                                    else
                                    {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    modified = true;
                                }

                                // QUEUED entries are queued again when prefetch is enabled.
                                // PLAYING or STREAMING marks left on a track that is not the
                                // service's current one become STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (startCacheEnabled && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        owner.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else
                                if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!onSamePlaylist || !isNowPlaying)
                                    {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // The current track's entry takes the service state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. In any other state the
                            // entry is left unchanged.
                            if (onSamePlaylist && isNowPlaying)
                            {
                                AudioCacheService cacheService;
                                CacheItem.CacheState state;
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        cacheService = owner.cacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        cacheService = owner.cacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!owner.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    cacheService = owner.cacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                }

                                cacheService.setStatus(uri, state);
                                modified = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service, only the file checks run and play states are
                    // left untouched.
                    int playlistLength = currentPlaylist.size();
                    for (int i = 0; i < playlistLength && !isCancelled(); i++)
                    {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (owner.cacheService.isAvailable(uri))
                            {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    boolean hasCache = deleteOldFilesEnabled
                                            && owner.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!hasCache)
                                    {
                                        owner.cacheService.setCached(uri, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean hasCache = deleteOldFilesEnabled
                                            && owner.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (hasCache)
                                    {
                                        owner.cacheService.setCached(uri, true);
                                    }
                                    else
                                    {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            else
            if (owner.playlist != null)
            {
                AudioCacheService cacheService = owner.cacheService;
            }

            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Back on the main thread, redraws the list only when something changed and the task was
         * not cancelled in the meantime.
         */
        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean modified = (Boolean)obj;
            if (!isCancelled() && modified && owner.recycler != null)
            {
                RecyclerView.Adapter adapter = owner.recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
