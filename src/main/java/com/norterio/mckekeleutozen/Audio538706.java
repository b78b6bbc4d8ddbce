/*
 * Shows one audio playlist as a list with play, pause, previous, next, shuffle and repeat
 * controls. Playback runs through AudioService and downloads through AudioCacheService; both are
 * bound in onStart and unbound in onStop. The playlist is either built directly from resource
 * arrays or loaded, expanded and saved by Audio538706_PlaylistManager, which passes lists through
 * its static current playlist and replies with local broadcasts. Service state comes back through
 * AudioServiceReceiver, and CacheSyncTask matches cache records against files on disk and the
 * player's state. Row context menus can set a track as ringtone, notification or alarm sound after
 * permission checks, share it, or open a track info dialog filled by metadata tasks.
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
 * The instance is the click listener for the control bar buttons and the PlaylistAdapter's
 * row-click and context-menu listener. These callbacks, the service connections and the broadcast
 * receivers all read and write the same fields, such as playlist, audioService and the
 * pending-permission pair.
 */
public class Audio538706 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Request types for setting a sound. requestSetSound also passes the type straight to
     * requestPermissions as the request code, so these values must stay equal to the
     * PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE constants that onRequestPermissionsResult switches
     * on: 1 ringtone, 2 notification, 3 alarm.
     */
    private static final int SET_RINGTONE_REQUEST = 1;
    private static final int SET_NOTIFICATION_SOUND_REQUEST = 2;
    private static final int SET_ALARM_SOUND_REQUEST = 3;
    /**
     * Context menu group ids for download and playback actions. onContextItemSelected switches on
     * the group id and reads the playlist position from the item id, so the group id alone names
     * the action.
     */
    private static final int CONTEXT_MENU_PLAY_WHEN_DOWNLOADED_ID = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_ID = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_ID = 13;
    private static final int CONTEXT_MENU_PLAY_ID = 14;
    private static final int CONTEXT_MENU_RESUME_ID = 15;
    private static final int CONTEXT_MENU_PAUSE_ID = 16;
    private static final int CONTEXT_MENU_STOP_ID = 17;
    private static final int CONTEXT_MENU_REWIND_ID = 18;
    private static final int CONTEXT_MENU_DELETE_ID = 19;
    /**
     * Group ids for the set-sound, share and info entries that onCreateContextMenu adds. They
     * share numbers with the SET_* request types but are a separate namespace, since
     * onContextItemSelected maps each group to its request type explicitly.
     */
    private static final int CONTEXT_MENU_RINGTONE_ID = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND_ID = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND_ID = 3;
    private static final int CONTEXT_MENU_SHARE_ID = 4;
    private static final int CONTEXT_MENU_INFO_ID = 6;
    /**
     * Passed to AudioCacheService.loadIfAvailable when the cache service connects, so this
     * activity loads its own cache record file.
     */
    private static final String CACHE_FILE_NAME = "Audio538706_cache.dat";
    /**
     * Every load, save and expand request to Audio538706_PlaylistManager names this file, as does
     * the reload PendingIntent built for play-when-downloaded, so all of them work on the same
     * saved list.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio538706_playlist.json";
    /**
     * getRepeatMode and getShuffleMode use these names as preference defaults, so with nothing
     * stored the player starts with repeat off and sequential order.
     */
    private static final Playlist.RepeatMode DEFAULT_REPEAT_MODE = Playlist.RepeatMode.OFF;
    private static final Playlist.ShuffleMode DEFAULT_SHUFFLE_MODE = Playlist.ShuffleMode.SEQUENTIAL;
    /**
     * Request code for the system write-settings screen. onActivityResult recognises it and
     * resumes the stored sound request. It is kept apart from the values 1 to 3 used for runtime
     * permission requests.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the current theme matches
     * "material".
     */
    private static AndromoActivity.ToolbarThemePolicy toolbarThemePolicy =
            new AndromoActivity.ToolbarThemePolicy();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 marks it as unset. onCreate fills it from AppInfo.getNameResId, and the share paths pass
     * it to AppInfo.getName when no track text is available.
     */
    int defaultColor = -1;
    /**
     * True while the track info dialog should be on screen. It controls whether onPrepareDialog
     * fills the views and whether onSaveInstanceState captures the scroll offset. It is restored
     * in onCreate and cleared by the dialog's OK button or cancel.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. It is set before showDialog(DIALOG_DOWNLOADING_TRACK_INFO)
     * and read by onPrepareDialog to start the fetch. It is saved as a parcelable, so a recreated
     * activity shows the progress dialog again and restarts the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task, kept so cancelling the progress dialog can cancel it.
     * showTrackInfoAsync and clearTrackInfo set it to null once results arrive.
     */
    TrackInfoTask pendingTrackTask;
    /**
     * Uri of the last live stream whose metadata came back empty or failed with code -1 or -3.
     * isNewHtml compares against it so the same stream is not queried again until a later success
     * clears it. volatile makes a write from any thread visible to later reads.
     */
    volatile String lastBadHtml;
    /**
     * Saved scroll offset of the info dialog's scroll view. onPrepareDialog scrolls back to it
     * after layout, and new info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * These trackInfo strings fill the info dialog rows in onPrepareDialog; a null or empty value
     * hides that row's heading, line and text. They survive recreation through
     * onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * -1 means no request. Together with pendingPermissionTarget, a playlist position, it carries
     * a set-sound request across the rationale dialog, the runtime permission prompt and the
     * write-settings screen. Each way out of that flow sets both back to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTarget = -1;
    /**
     * The view fields here are looked up lazily and cached; a null field makes the next setter
     * look it up again. onStop sets seekBar and trackTitleView to null so a restarted activity
     * finds them again.
     */
    private SeekBar seekBar;
    private int toolbarColor;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track placeholder to decide whether the title
     * needs refreshing or clearing.
     */
    private String statusText;
    /**
     * One reusable toast, so quick repeated indicator taps replace the text instead of queuing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Bound playback service, set in onServiceConnected. Most control paths check it for null, or
     * rely on isPlayingPlaylist, which returns false without it.
     */
    private AudioService audioService;
    /**
     * Tints for active and inactive icons. applyToolbarTheme recomputes both, and the indicator
     * methods pick one according to the mode.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * audioBinding is set when bindService is called, and audioBound when the connection arrives.
     * onStart binds only when both are false, and onStop unbinds when either is true, so a bind
     * that has not connected yet is also undone.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Holds the return value of bindService, so it is true from the bind call onward, not only
     * after the connection arrives. onStop unbinds when it is set.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheMonitor;
    /**
     * Switches for the context menu entries. onCreateContextMenu and onContextItemSelected both
     * check them, so a disabled entry is neither shown nor acted on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item is pinned to the action bar; when false onCreateOptionsMenu removes
     * it.
     */
    private boolean showShareAction = true;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A new task is started each time the cache service connects and is cancelled in onStop;
     * onPostExecute checks isCancelled before touching the list.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated content of the info dialog, kept so onPrepareDialog and onSaveInstanceState can
     * reach its rows and scroll view.
     */
    private View trackInfoView;
    /**
     * Visibility the blinker applies on its next tick; it flips on each tick that finds the time
     * view.
     */
    private boolean blinkVisible = false;
    // Toggles the current time display while playback is paused
    private BlinkTimer trackTitleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // setCurrentTimeText looks the time view up lazily, so ticks before that lookup do
            // nothing.
            if (Audio538706.this.currentTimeView != null) {
                if (Audio538706.this.blinkVisible) {
                    Audio538706.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio538706.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio538706.this.blinkVisible = !Audio538706.this.blinkVisible;
            }
        }
    });
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * here run where dialogs and views may be touched.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Rotation of the default display, recorded when the activity is created.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 when absent. Whichever of
     * refreshPlaylistView and the audio service connection first has both a playlist and a service
     * uses it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the track resources need expansion by Audio538706_PlaylistManager. In onCreate it
     * chooses between loading and building the list; it also enables saving in onStop and ad
     * resumes in onRestart, and is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true and no autoPlayTrack is set, the first track starts once a playlist and the
     * service are both ready. onCreate resets it, and each path that acts on it sets it back to
     * false.
     */
    private boolean reloadPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Created in onCreate. It reposts itself on the seek bar once a second while the service
     * reports playing, so it stops by itself after a pause or stop.
     */
    private Runnable positionUpdater;

    /**
     * Both connections are created in onCreate, before onStart first binds with them.
     */
    private ServiceConnection audioServiceConnection;

    private ServiceConnection cacheServiceConnection;

    /**
     * Runtime permission request codes. They must equal the SET_* request types because
     * requestSetSound passes the type as the request code.
     */
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Ids of the managed dialogs used by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_DOWNLOADING_TRACK_INFO = 3;
    // Show the refresh progress as soon as the refresh menu item exists
    private boolean refreshPending;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_7HTML = "LastBad7Html";
    /**
     * Set in onCreateOptionsMenu. It is null until the menu is built, and also when the refresh
     * item was removed; then showRefreshMenu only records refreshPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * The activity's list. It may be replaced by the service's own instance when the service
     * connects, or by the list a playlist manager broadcast delivers; each time, the adapter is
     * pointed at the new object.
     */
    private Playlist playlist;


    /**
     * Builds the action bar menu. showShareAction decides whether the share item is pinned or
     * removed, and the refresh item is kept only when needRefreshAction is set. A refresh started
     * before the menu existed was recorded in refreshPending and is shown here once the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.norterio.mckekeleutozen.R.menu.audio_list_options_menu, menu);

        if (this.showShareAction) {
            MenuItem item = menu.findItem(com.norterio.mckekeleutozen.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.norterio.mckekeleutozen.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.norterio.mckekeleutozen.R.id.share);
        }
        // refreshMenuItem is kept so showRefreshMenu and hideRefreshMenu can later expand and
        // collapse its action view.
        if (this.needRefreshAction) {
            refreshMenuItem = menu.findItem(com.norterio.mckekeleutozen.R.id.refresh);
            if (this.refreshPending) {
                this.showRefreshMenu();
            }
        } else {
            // No refresh action is needed. Remove it.
            refreshMenuItem = null;
            menu.removeItem(com.norterio.mckekeleutozen.R.id.refresh);
        }


        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Builds the share text for an item: the title, then artist, album and year in parentheses,
     * then the uri for remote items, all wrapped in the listening_to string. For example, title
     * "Song", artist "Band", no album and year "1999" give "Song (Band, 1999)". Without a title
     * only the uri is used, and a null item or missing uri wraps an empty description.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                // anyData decides whether the parentheses are added at all, so a title with no
                // artist, album or year stays bare.
                boolean anyData = false;
                if (artist != null && artist.length() > 0) {
                    anyData = true;
                }
                if (album != null && album.length() > 0) {
                    anyData = true;
                }
                if (year != null && year.length() > 0) {
                    anyData = true;
                }
                // The first non-empty field starts the list and later ones get a ", " prefix.
                // Album alone gives "Song (Album)"; album and year give "Song (Album, 1999)".
                if (anyData) {
                    title += " (";
                    if (artist != null && artist.length() > 0) {
                        title += artist;
                        if (album != null && album.length() > 0) {
                            title += ", " + album;
                        }
                        if (year != null && year.length() > 0) {
                            title += ", " + year;
                        }
                    } else if (album != null && album.length() > 0) {
                        title += album;
                        if (year != null && year.length() > 0) {
                            title += ", " + year;
                        }
                    } else if (year != null && year.length() > 0) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items get their uri after a space, so the shared text includes where the
                // track comes from.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                description = title;
            } else {
                String source = item.uri;
                if (source != null && source.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(com.norterio.mckekeleutozen.R.string.listening_to, description);
    }

    /**
     * Runs a set-sound request once the storage permission is held. The type and position are
     * stored first so the rationale dialog and onRequestPermissionsResult can finish the request
     * later. Without the permission it either explains first or asks directly, using the type as
     * request code. With the permission it applies the sound at once and clears the stored
     * request.
     */
    private void requestSetSound(int type, final int index) {
        this.pendingPermissionRequest = type;
        this.pendingPermissionTarget = index;

        // Checked on each call, including re-entry from onActivityResult after the write-settings
        // screen. Both callers have already confirmed that settings may be written, so both
        // permissions are in place before setAsSound runs.
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // The platform says a rationale should be shown, so the user sees an OK/Cancel
            // explanation before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Provide an additional rationale to the user.
                String message;
                message = this.getString(com.norterio.mckekeleutozen.R.string.file_save_permission_request);
                // showConfirmDialog attaches this listener to both buttons, so which tells OK from
                // Cancel. OK asks for the permission with the stored type as request code.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // User said OK, ask for permission to save to external storage
                                ActivityCompat.requestPermissions(Audio538706.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio538706.this.pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User said Cancel. Clear out the request.
                                Audio538706.this.pendingPermissionRequest = -1;
                                Audio538706.this.pendingPermissionTarget = -1;
                                break;
                        }
                    }
                };
                // Dismissing with back or a tap outside the dialog also drops the request, so no
                // stale position remains.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear out the request.
                        Audio538706.this.pendingPermissionRequest = -1;
                        Audio538706.this.pendingPermissionTarget = -1;
                    }
                };
                this.showConfirmDialog(message, clickListener, cancelListener);
            } else {
                // The type doubles as request code; onRequestPermissionsResult maps 1, 2 and 3
                // back to ringtone, notification and alarm.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // The permission is already held, so the type is mapped to its RingtoneManager
            // constant and applied now. An unknown type does nothing but still clears the stored
            // request.
            switch (type) {
                case SET_RINGTONE_REQUEST:
                    this.setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SET_NOTIFICATION_SOUND_REQUEST:
                    this.setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SET_ALARM_SOUND_REQUEST:
                    this.setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            this.pendingPermissionRequest = -1;
            this.pendingPermissionTarget = -1;
        }
    }

    /**
     * Shows fetched track info. It may be called from a metadata task callback, so the pending
     * task and item are cleared at once and all dialog work is posted to uiHandler. The posted
     * code removes the progress dialog, composes the title and stream statistics, blanks the other
     * fields and shows the info dialog, which runs onPrepareDialog to fill the views.
     */
    void showTrackInfoAsync(final AudioItem item, final TrackMetadata result) {
        this.pendingTrackTask = null;
        this.pendingTrackItem = null;
        if (this.uiHandler != null) {
            Audio538706.this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    String shoutcastInfo;
                    // removeDialog discards the managed progress dialog, so a later request builds
                    // a new one.
                    Audio538706.this.removeDialog(DIALOG_DOWNLOADING_TRACK_INFO);
                    // A null result, or the object TrackMetadata.empty() returns, shows only the
                    // item title and no statistics block.
                    if ((result == null) || (result == TrackMetadata.empty())) {
                        shoutcastInfo = "";
                        Audio538706.this.trackInfoTitle = item.title;
                    } else {
                        // The item title and song title are separated by a blank line: item
                        // "Radio" and song "Tune" become "Radio", an empty line, then "Tune". An
                        // empty song title leaves the item title alone.
                        String separator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            Audio538706.this.trackInfoTitle = item.title + separator + separator + result.getSongTitle();
                        } else {
                            Audio538706.this.trackInfoTitle = item.title;
                        }
                        // Five statistics lines joined by the line separator: online or offline
                        // status, current and unique listeners, peak listeners, maximum listeners,
                        // and bitrate.
                        shoutcastInfo =
                                Audio538706.this.getString(result.online != 0
                                        ? com.norterio.mckekeleutozen.R.string.metadata_status_online
                                        : com.norterio.mckekeleutozen.R.string.metadata_status_offline) + separator +
                                        Audio538706.this.getString(com.norterio.mckekeleutozen.R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                        separator +
                                        Audio538706.this.getString(com.norterio.mckekeleutozen.R.string.metadata_peak_listeners, result.peakListeners) + separator +
                                        Audio538706.this.getString(com.norterio.mckekeleutozen.R.string.metadata_max_listeners, result.maxListeners) + separator +
                                        Audio538706.this.getString(com.norterio.mckekeleutozen.R.string.metadata_bitrate, result.bitrate);
                    }

                    Audio538706.this.trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked so their rows are hidden; on this path
                    // the dialog shows only title, trackInfoShoutcast and description.
                    Audio538706.this.trackInfoArtist = "";
                    Audio538706.this.trackInfoAlbum = "";
                    Audio538706.this.trackInfoYear = "";
                    Audio538706.this.trackInfoDescription = item.description;
                    // New info always opens scrolled to the top.
                    Audio538706.this.trackInfoScrollY = 0;
                    // The flag is set before showDialog so onPrepareDialog fills the views.
                    Audio538706.this.showingTrackInfo = true;
                    Audio538706.this.showDialog(DIALOG_TRACK_INFO);
                    Audio538706.this.isNewHtml(item.uri);
                }
            });
        }
    }
    // Track-info methods called by Audio538706_TrackInfoCallback and Audio538706_TrackInfoFallback.
    void clearTrackInfo() { this.pendingTrackTask = null; this.pendingTrackItem = null; }
    void refreshTrackInfoViews() { }
    /**
     * Resets the saved scroll offset so the next info dialog opens at the top.
     */
    void prepareTrackInfoDialog() { this.trackInfoScrollY = 0; }

    /**
     * Tints the shuffle button for a mode. SHUFFLE keeps the current drawable with the active
     * tint; any other mode sets the shuffle icon with the inactive tint. Nothing happens when the
     * controls are not inflated.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(com.norterio.mckekeleutozen.R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SHUFFLE:
                    button.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(com.norterio.mckekeleutozen.R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(com.norterio.mckekeleutozen.R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, stores it, and
     * shows a toast when given text. The activity's list is shuffled first. The service's list is
     * shuffled only when its order differs from the activity's, so a list already in the
     * activity's new order is left alone.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        // The service list is null when no service instance exists or the service holds no
        // playlist; then only the activity's list changes.
        Playlist serviceList = null;
        if (this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            boolean shuffle = mode == Playlist.ShuffleMode.SHUFFLE;
            boolean listsAreDifferent = true;
            if (shuffle) {
                if (this.playlist != null) {
                    listsAreDifferent = !serviceList.hasSameOrder(this.playlist);
                }
                if (listsAreDifferent) {
                    serviceList.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(mode);

        // Record the new options
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored so getShuffleMode can restore it with valueOf; commit
                // writes synchronously.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The options menu passes null and changes the mode silently; the indicator button passes
        // a message.
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Chooses icon and tint for the repeat indicator. ALL_TRACKS shows the repeat icon active,
     * ONE_TRACK the repeat-one icon active, and OFF or any other mode the repeat icon inactive.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(com.norterio.mckekeleutozen.R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(com.norterio.mckekeleutozen.R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, com.norterio.mckekeleutozen.R.attr.colorPrimary));
                    view.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(com.norterio.mckekeleutozen.R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    view.setImageDrawable(getResources().getDrawable(com.norterio.mckekeleutozen.R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(com.norterio.mckekeleutozen.R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the activity's list, updates the indicator, stores
     * the enum name under "REPEAT_MODE" for getRepeatMode, and shows a toast when given text.
     * Either target may be missing; the preference is still written.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);

        // Record the new options
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Handles the action bar items. Share builds its text from the best source available. The
     * shuffle and repeat items change modes silently because toastText stays null. Refresh reloads
     * the playlist from resources, and stop asks the service to stop. Items not marked handled go
     * to the superclass, and true is returned if either side handled them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        boolean handled = false;
        String toastText = null;
        switch (item.getItemId()) {
            case com.norterio.mckekeleutozen.R.id.share:
                // The share text comes first from the service's now-playing text when the player
                // is prepared, skipping the no_track placeholder, plus the uri of a remote current
                // item. Next comes the playlist's current item through describeItem, and last the
                // app name.
                String description = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(com.norterio.mckekeleutozen.R.string.no_track))) {
                        description = this.getString(com.norterio.mckekeleutozen.R.string.listening_to, title);
                    }
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += item2.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = this.playlist.getCurrentItem();
                    description = this.describeItem(item2);
                }
                // Reached when, for example, the player is prepared but has neither usable text
                // nor a remote current item.
                if (description.length() == 0) {
                    description =
                            this.getString(com.norterio.mckekeleutozen.R.string.listening_to,
                                    AppInfo.getName(this, this.defaultColor));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                this.startActivity(sendIntent);
                handled = true;
                break;

            case com.norterio.mckekeleutozen.R.id.goto_current_track:
                Toast.makeText(this, com.norterio.mckekeleutozen.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // handled stays false for the shuffle items, so after the mode changes the item is
            // also passed to the superclass.
            case com.norterio.mckekeleutozen.R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastText);
                break;

            case com.norterio.mckekeleutozen.R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastText);
                break;

            // The repeat items count as handled only when a playlist exists; without one the mode
            // is unchanged and the superclass receives the item.
            case com.norterio.mckekeleutozen.R.id.repeat_mode_all:
                if (this.playlist != null) {
                    handled = true;
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastText);
                }
                break;

            case com.norterio.mckekeleutozen.R.id.repeat_mode_single:
                if (this.playlist != null) {
                    handled = true;
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastText);
                }
                break;

            case com.norterio.mckekeleutozen.R.id.repeat_mode_off:
                if (this.playlist != null) {
                    handled = true;
                    this.setRepeatMode(Playlist.RepeatMode.OFF, toastText);
                }
                break;

            // Records the scroll position and player state, then starts a new expansion from the
            // resource arrays. The refresh progress stays visible until PLAYLIST_EXPANDED or an
            // expansion error arrives.
            case com.norterio.mckekeleutozen.R.id.refresh:
                this.savePlaylistState();
                this.openPlaylistManager();
                Audio538706.buildEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;

            // Stop is sent with startService to the service's own class, so it reaches
            // onStartCommand of the running service.
            case com.norterio.mckekeleutozen.R.id.stop:
                if (this.audioService != null) {
                    // Ask the audio service to stop playing
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }

        // The superclass only receives items this switch did not mark handled.
        if (!handled) {
            // Call the superclass method
            boolean superHandled = super.onOptionsItemSelected(item);
            if (!superHandled) {
                return false;
            }
        }

        return true;
    }

    /**
     * Shows an OK/Cancel dialog. Both buttons share clickListener, which tells them apart by its
     * which argument; cancelListener covers back and outside taps.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows one of play and pause and hides the other. Pause appears only when playing is true and
     * the service is playing this activity's playlist, so playback of another list still shows the
     * play button here.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingPlaylist();

        if (this.playButton == null) {
            this.playButton =
                    (ImageButton) this.findViewById(com.norterio.mckekeleutozen.R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton =
                    (ImageButton) this.findViewById(com.norterio.mckekeleutozen.R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true when the uri is non-null and differs from lastBadHtml. Example: with
     * lastBadHtml "s1", uri "s1" gives false and the stream is not queried again, while uri "s2"
     * gives true. A null uri gives false.
     */
    private boolean isNewHtml(String currentUrl) {
        boolean isNew = false;
        if ((currentUrl != null) && (!currentUrl.equals(this.lastBadHtml))) {
            isNew = true;
        }
        return isNew;
    }

    /**
     * Asks the user to allow writing system settings. The request is stored first. OK opens the
     * system screen for this package with WRITE_SETTINGS_REQUEST, and onActivityResult resumes
     * through requestSetSound once the permission is granted. Cancel, back or dismissal clears the
     * request.
     */
    private void requestWriteSettings(final int type, final int index) {
        this.pendingPermissionRequest = type;
        this.pendingPermissionTarget = index;

        // Provide an additional rationale to the user.
        String message;
        message = this.getString(com.norterio.mckekeleutozen.R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // User said OK, open the system screen that grants permission to write the settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri selects this app's entry on the settings screen, so it
                        // must match the application's package name.
                        intent.setData(Uri.parse("package:com.norterio.mckekeleutozen"));
                        // Started for a result so onActivityResult can resume the stored request
                        // when the user returns.
                        Audio538706.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // User said Cancel. Clear out the request.
                        Audio538706.this.pendingPermissionRequest = -1;
                        Audio538706.this.pendingPermissionTarget = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Clear out the request.
                Audio538706.this.pendingPermissionRequest = -1;
                Audio538706.this.pendingPermissionTarget = -1;
            }
        };
        this.showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Shows text in the single reusable toast; null or empty text shows nothing. The toast is
     * created on first use with empty text, and after that only its text is replaced.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toastText);
                this.toast.show();
            }
        }
    }

    /**
     * Computes the icon colors and applies them to the control bar. -1 means use the primary text
     * color of the toolbar theme; any other value is used as it is. The inactive color is derived
     * from the active one through the same theme and equals it when no toolbar theme is set. With
     * -1 and no toolbar theme, the active color keeps its previous value.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getAttributeResourceId(this, com.norterio.mckekeleutozen.R.attr.toolbar_theme);
            if (theme != 0) {
                this.activeIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.loadTheme(this, theme));
            }
        } else {
            this.activeIconColor = color;
        }
        // Starts equal to the active color so it still has a value when no toolbar theme attribute
        // exists.
        this.inactiveIconColor = this.activeIconColor;
        int theme = ThemeUtils.getAttributeResourceId(this, com.norterio.mckekeleutozen.R.attr.toolbar_theme);
        if (theme != 0) {
            this.inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.loadTheme(this, theme), this.activeIconColor);
        }

        // Play, pause, previous, next, the title and both time labels get the active color.
        ImageView view = (ImageView) findViewById(com.norterio.mckekeleutozen.R.id.play);
        if (view != null) {
            view.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(com.norterio.mckekeleutozen.R.id.pause);
        if (view != null) {
            view.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(com.norterio.mckekeleutozen.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeIconColor);
        }
        textView = (TextView) findViewById(com.norterio.mckekeleutozen.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeIconColor);
        }

        view = (ImageView) findViewById(com.norterio.mckekeleutozen.R.id.prev);
        if (view != null) {
            view.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(com.norterio.mckekeleutozen.R.id.next);
        if (view != null) {
            view.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators are reset to the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator apply the tint for the current mode the next time they run.
        view = (ImageView) findViewById(com.norterio.mckekeleutozen.R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(com.norterio.mckekeleutozen.R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(com.norterio.mckekeleutozen.R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeIconColor);
        }
    }


    /**
     * Starts SetRingtoneService for the item at index after a chain of checks, each of which ends
     * in a long toast when it fails: external storage mounted, a playlist present, a valid item,
     * not a live stream, and for ringtones, phone service. soundType must be one of the three
     * RingtoneManager types, because getSoundTypeName throws on any other value.
     */
    private void setAsSound(int index, int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Can't set a live stream as ringtone, alarm, or notification sound
                        String message = this.getString(com.norterio.mckekeleutozen.R.string.unable_to_set_live_stream,
                                this.getSoundTypeName(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhoneService() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        // Can't set a ringtone on a device without phone service
                        String message = this.getString(com.norterio.mckekeleutozen.R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Start the service that will process the request
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The item, the playlist folder and the sound type are the service's
                        // inputs. The receiver for the service's RINGTONE_SET and ERROR broadcasts
                        // is registered in onStart.
                        intent.putExtra("com.norterio.mckekeleutozen.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.norterio.mckekeleutozen.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.norterio.mckekeleutozen.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, com.norterio.mckekeleutozen.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.norterio.mckekeleutozen.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(com.norterio.mckekeleutozen.R.string.unable_to_set_no_external_storage,
                    this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the total time label, looking the view up on first use; does nothing if the layout
     * lacks it.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(com.norterio.mckekeleutozen.R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(com.norterio.mckekeleutozen.R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Starts a track through the service. The list's current index is set first, then the item is
     * checked through the adapter, the service receives this playlist, and a play intent carries
     * the index. If the service is not bound, a bind is requested and onServiceConnected refreshes
     * the UI; otherwise the UI refreshes now. Without a service instance only the index changes.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        // The adapter lookup needs recyclerView, which onCreate sets; without an adapter or an
        // item nothing is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                // startIndex is reset and autoStart turned off before the explicit play intent.
                this.audioService.startIndex = 0;
                this.audioService.setAutoStart(false);
                // The play action goes through startService, so the service is a started service
                // and keeps running after this activity unbinds.
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.norterio.mckekeleutozen.extra.TRACK_INDEX", position);
                this.startService(intent);
                // Set to null so the next setTrackTitle looks the view up again.
                this.trackTitleView = null;
                // audioService can be non-null while unbound, because a disconnect clears only
                // audioBound; the rebind then refreshes the UI when it connects.
                if (!this.audioBound) {
                    this.audioBinding = true;
                    this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int soundType) {
        String typeName;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = this.getString(com.norterio.mckekeleutozen.R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = this.getString(com.norterio.mckekeleutozen.R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = this.getString(com.norterio.mckekeleutozen.R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return typeName;
    }

    /**
     * Returns "audio_event".
     */
    private static String buildEventName() {
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(com.norterio.mckekeleutozen.R.string.Audio538706_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(com.norterio.mckekeleutozen.R.array.activity_000_classes);
    }

    /**
     * True when toolbarThemePolicy matches this activity against "material".
     */
    @Override
    protected boolean isParentReachable() {
        return toolbarThemePolicy.matchesTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * statusText is stored before the view lookup, so the text is kept in saved state even when
     * the view is missing.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(com.norterio.mckekeleutozen.R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Only the write-settings screen is handled here. If the permission is now granted and a
     * request is stored, requestSetSound resumes it, which may still ask for the storage
     * permission; otherwise the stored request is dropped. All results still go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                if (this.canWriteSettings()) {
                    if ((this.pendingPermissionRequest != -1) && (this.pendingPermissionTarget != -1)) {
                        this.requestSetSound(this.pendingPermissionRequest, this.pendingPermissionTarget);
                    }
                } else {
                    this.pendingPermissionRequest = -1;
                    this.pendingPermissionTarget = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onBackPressed() {
        // Call the superclass implementation
        super.onBackPressed();
    }

    /**
     * Routes the control bar buttons. The transport buttons become service intents. Previous and
     * next only move the list's selection when the service is not playing this playlist. The
     * repeat button cycles modes and the shuffle button toggles them, both with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int id = view.getId();
            switch (id) {
                case com.norterio.mckekeleutozen.R.id.pause:
                    if (this.audioService != null) {
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;

                case com.norterio.mckekeleutozen.R.id.stop:
                    if (this.audioService != null) {
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;

                // Play hands over the current playlist and starts at its current index, or 0 when
                // there is no playlist; PLAYER_TYPE 0 is sent as in onStart.
                case com.norterio.mckekeleutozen.R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startIndex = 0;
                        intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        int trackIndex = 0;
                        if (this.playlist != null) {
                            trackIndex = this.playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.norterio.mckekeleutozen.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.norterio.mckekeleutozen.extra.PLAYER_TYPE", 0);
                        this.startService(intent);
                        Audio538706.buildEventName();
                        this.getActivityTitleForAnalytics();
                    }
                    break;

                case com.norterio.mckekeleutozen.R.id.prev:
                    // isPlayingPlaylist is true only when audioService is non-null, so the service
                    // calls below have an instance.
                    if (this.isPlayingPlaylist()) {
                        intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else {
                        // When the service is not playing this list, previous and next only move
                        // the list's current index and redraw the rows.
                        if (this.playlist != null) {
                            this.playlist.previous();
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, com.norterio.mckekeleutozen.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case com.norterio.mckekeleutozen.R.id.next:
                    if (this.isPlayingPlaylist()) {
                        intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else {
                        if (this.playlist != null) {
                            this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, com.norterio.mckekeleutozen.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, naming the new mode in a
                // toast.
                case com.norterio.mckekeleutozen.R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    this.getString(com.norterio.mckekeleutozen.R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    this.getString(com.norterio.mckekeleutozen.R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF,
                                    this.getString(com.norterio.mckekeleutozen.R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                    break;

                // SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL.
                case com.norterio.mckekeleutozen.R.id.indicator_shuffle:
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                this.getString(com.norterio.mckekeleutozen.R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                this.getString(com.norterio.mckekeleutozen.R.string.audio_shuffle_is_off));
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Handles row context menu choices: the group id names the action and the item id carries the
     * playlist position. Item id -1 and unknown groups go to the superclass. Each group listed
     * here returns true, including those whose conditions fail and break out of the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // onCreateContextMenu adds each entry with the row position as its item id.
        int position = menuItem.getItemId();
        if (position != -1) {
            int id = menuItem.getGroupId();
            switch (id) {
                // The set-sound entries first check that settings may be written. requestSetSound
                // then handles the storage permission, while requestWriteSettings goes through the
                // system screen and returns via onActivityResult.
                case CONTEXT_MENU_RINGTONE_ID:
                    if (this.ringtoneMenuEnabled) {
                        // Set ringtone
                        if (this.canWriteSettings()) {
                            this.requestSetSound(SET_RINGTONE_REQUEST, position);
                        } else {
                            // We don't have permission to write settings, so ask for it.
                            this.requestWriteSettings(SET_RINGTONE_REQUEST, position);
                        }
                        return true;
                    }
                    break;

                case CONTEXT_MENU_NOTIFICATION_SOUND_ID:
                    if (this.notificationMenuEnabled) {
                        // Set notification sound
                        if (this.canWriteSettings()) {
                            this.requestSetSound(SET_NOTIFICATION_SOUND_REQUEST, position);
                        } else {
                            // We don't have permission to write settings, so ask for it.
                            this.requestWriteSettings(SET_NOTIFICATION_SOUND_REQUEST, position);
                        }
                        return true;
                    }
                    break;

                case CONTEXT_MENU_ALARM_SOUND_ID:
                    if (this.alarmMenuEnabled) {
                        // Set alarm sound
                        if (this.canWriteSettings()) {
                            this.requestSetSound(SET_ALARM_SOUND_REQUEST, position);
                        } else {
                            // We don't have permission to write settings, so ask for it.
                            this.requestWriteSettings(SET_ALARM_SOUND_REQUEST, position);
                        }
                        return true;
                    }
                    break;

                // Shares the row's description, or the app-name text when it comes out empty, and
                // shows a toast when there is no playlist or no item.
                case CONTEXT_MENU_SHARE_ID:
                    if (this.shareMenuEnabled) {
                        Intent sendIntent = null;
                        int messageId;
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(position);
                            if (item != null) {
                                String description = this.describeItem(item);
                                if (description.length() == 0) {
                                    description =
                                            this.getString(com.norterio.mckekeleutozen.R.string.listening_to,
                                                    AppInfo.getName(this, this.defaultColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                messageId = com.norterio.mckekeleutozen.R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            messageId = com.norterio.mckekeleutozen.R.string.error_no_playlist;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            this.startActivity(sendIntent);
                            return true;
                        }
                    }
                    break;

                // The item is stored in pendingTrackItem and the progress dialog is shown;
                // onPrepareDialog for that dialog starts the matching metadata task.
                case CONTEXT_MENU_INFO_ID:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            item.type.isLiveStream();
                            this.pendingTrackItem = item;
                            this.showDialog(DIALOG_DOWNLOADING_TRACK_INFO);
                        }
                    }
                    break;

                // Downloads a cacheable item that is not a live stream and plays it when done. A
                // PendingIntent to AudioService carries the track index, playlist id, manager
                // action prefix, title, and a nested PendingIntent that reloads the saved
                // playlist, so playback can start later without this activity.
                case CONTEXT_MENU_PLAY_WHEN_DOWNLOADED_ID:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            // New request codes from RequestCodes.next keep these PendingIntents
                            // distinct. Intents that differ only in extras would otherwise match,
                            // and one intent would replace the other.
                            int itemSeed = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = item.title;
                            Intent autoPlayIntent = new Intent("com.norterio.mckekeleutozen.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.norterio.mckekeleutozen.extra.TRACK_INDEX", position);
                            autoPlayIntent.putExtra("com.norterio.mckekeleutozen.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                autoPlayIntent.putExtra("com.norterio.mckekeleutozen.extra.PLAYLIST_ID", playlist.id);
                            }
                            autoPlayIntent.putExtra("com.norterio.mckekeleutozen.extra.PLAYLIST_MANAGER_PREFIX", Audio538706_PlaylistManager.getActionPrefix());
                            if ((title != null) && (!title.isEmpty())) {
                                autoPlayIntent.putExtra("com.norterio.mckekeleutozen.extra.TITLE", title);
                            }
                            // The nested reload intent reads PLAYLIST_FILE_NAME, the same file
                            // this activity saves to.
                            Intent reloadIntent = Audio538706_PlaylistManager.createLoadIntent(this, Audio538706.PLAYLIST_FILE_NAME);
                            autoPlayIntent.putExtra("com.norterio.mckekeleutozen.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), reloadIntent, 0));
                            PendingIntent autoPlayPendingIntent =
                                    PendingIntent.getService(this, itemSeed, autoPlayIntent, 0);
                            if (autoPlayPendingIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with the same uri and autoplay intent starts the service.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(item.uri, false, true,
                                            autoPlayPendingIntent);
                                } else {
                                    Intent intent = new Intent("com.norterio.mckekeleutozen.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.norterio.mckekeleutozen.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.norterio.mckekeleutozen.extra.AUTOPLAY", true);
                                    intent.putExtra("com.norterio.mckekeleutozen.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                    this.startService(intent);
                                }
                                Audio538706.buildEventName();
                                this.getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, com.norterio.mckekeleutozen.R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            // A null PendingIntent still handles the menu choice, after an error
                            // toast.
                            return true;
                        }
                    }
                    break;

                // Queues a download without autoplay, either directly or through a DOWNLOAD intent
                // with AUTOPLAY false.
                case CONTEXT_MENU_DOWNLOAD_ID:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.queueDownload(item.uri);
                                return true;
                            } else {
                                Intent intent = new Intent("com.norterio.mckekeleutozen.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.norterio.mckekeleutozen.extra.FROM_URI", item.uri);
                                intent.putExtra("com.norterio.mckekeleutozen.extra.AUTOPLAY", false);
                                this.startService(intent);
                                return true;
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; without one the choice is still handled
                // but has no effect.
                case CONTEXT_MENU_CANCEL_DOWNLOAD_ID:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                            return true;
                        }
                    }
                    break;

                // Play and resume both start the track through the service's play action.
                case CONTEXT_MENU_PLAY_ID:
                case CONTEXT_MENU_RESUME_ID:
                    playTrack(position);
                    Audio538706.buildEventName();
                    this.getActivityTitleForAnalytics();
                    return true;

                // Pause and stop act only on the row that is the current track of the list the
                // service is playing; for other rows the choice is handled without effect.
                case CONTEXT_MENU_PAUSE_ID:
                    if (this.audioService != null && this.playlist != null) {
                        boolean playingPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                        if ((playingPlaylist && this.playlist.isCurrentIndex(position))) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                            return true;
                        }
                    }
                    break;

                case CONTEXT_MENU_STOP_ID:
                    if (this.audioService != null && this.playlist != null) {
                        boolean playingPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                        if ((playingPlaylist && this.playlist.isCurrentIndex(position))) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                            return true;
                        }
                    }
                    break;

                // Rewind seeks the playing track to 0 and resets its saved progress. For any other
                // row, only the saved progress in the cache service is reset. The rows are then
                // redrawn to show the change.
                case CONTEXT_MENU_REWIND_ID:
                    if (this.audioService != null && this.playlist != null) {
                        boolean playingPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                        boolean updated = false;
                        if ((playingPlaylist && this.playlist.isCurrentIndex(position))) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.updateProgress(this.playlist.getUri(position), 0);
                            }
                            updated = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.updateProgress(this.playlist.getUri(position), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                // Deletes the cached copy of the item, directly when the cache service is bound
                // and through a DELETE intent otherwise.
                case CONTEXT_MENU_DELETE_ID:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteFile(item.uri);
                                return true;
                            }
                            // Delete the cached version of the item (if possible).
                            Intent intent = new Intent("com.norterio.mckekeleutozen.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.norterio.mckekeleutozen.extra.FROM_URI", item.uri);
                            this.startService(intent);
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Reached after any break above, so listed groups whose conditions failed still handle
            // the selection.
            return true;
        }
        // Item id -1 carries no position, so the superclass handles it.
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the screen in this order: callbacks and service connections first, because onStart
     * binds with them. Then the control bar and the list, then saved state, then the launch extra,
     * then the playlist, which is either requested from the playlist manager or built from
     * resources at once. Last come the volume stream, ads, rotation and toolbar colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Position and seek bar use the same units, because refreshPlaybackUi sets the bar's
        // maximum to getDuration. A position of -1 shows "0:00".
        this.positionUpdater = new Runnable() {
            @Override
            public void run() {
                int progress;

                if (Audio538706.this.audioService != null) {
                    if (Audio538706.this.seekBar != null) {
                        progress = Audio538706.this.audioService.getCurrentPosition();
                        if (progress != -1) {
                            Audio538706.this.seekBar.setProgress(progress);
                            String time = TimeFormatter.format(progress);
                            Audio538706.this.setCurrentTimeText(time);
                        } else {
                            Audio538706.this.seekBar.setProgress(progress);
                            Audio538706.this.setCurrentTimeText("0:00");
                        }
                        // The runnable reposts only while playing, so a pause ends the loop until
                        // refreshPlaybackUi starts it again.
                        if (Audio538706.this.audioService.isPlaying()) {
                            // Keep updating the progress bar once a second
                            Audio538706.this.seekBar.postDelayed(Audio538706.this.positionUpdater, 1000);
                        }
                    }
                }
            }
        };
        // On connection the service instance is taken from the binder and the UI refreshed. The
        // blink starts if the player is paused on this list, and the two playlists are reconciled
        // before any requested track starts.
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The binder is cast to ServiceBinder, whose serviceReference holds the service.
                Audio538706.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                Audio538706.this.audioBound = true;
                Audio538706.this.refreshPlaybackUi();
                // If the player is paused, blink the current time
                if ((Audio538706.this.audioService != null) && (Audio538706.this.isPlayingPlaylist()) &&
                        (Audio538706.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if (Audio538706.this.trackTitleBlinker != null) {
                        Audio538706.this.trackTitleBlinker.start();
                    }
                }
                // Reconciles the lists. A non-empty service list that is the same playlist
                // replaces ours, so both share one object. A missing or empty service list
                // receives ours. A different non-empty list is left playing.
                if ((Audio538706.this.playlist != null) && (Audio538706.this.audioService != null)) {
                    Playlist servicePlaylist = Audio538706.this.audioService.getPlaylist();
                    if (servicePlaylist != null && (servicePlaylist.size() != 0)) {
                        // The service list is not empty
                        if (Audio538706.this.playlist.isSameAs(servicePlaylist)) {
                            // Use the service's list
                            Audio538706.this.playlist = servicePlaylist;
                            Audio538706.this.audioService.startIndex = 0;
                            Audio538706.this.audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) Audio538706.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // The service's list reference is null or empty
                        Audio538706.this.audioService.setPlaylist(Audio538706.this.playlist);
                        Audio538706.this.audioService.startIndex = 0;
                        Audio538706.this.audioService.setAutoStart(false);
                    }
                    // A requested track wins over a pending reload. Both are cleared so a later
                    // reconnection does not start playback again. As in refreshPlaylistView, the
                    // track starts only if the player is stopped, or paused on a different playlist.
                    if (Audio538706.this.autoPlayTrack >= 0) {
                        if (Audio538706.this.audioService.isStopped() || (Audio538706.this.audioService.isPaused() && !Audio538706.this.playlist.isSameAs(Audio538706.this.audioService.getPlaylist()))) {
                            Audio538706.this.playTrack(Audio538706.this.autoPlayTrack);
                        }
                        Audio538706.this.autoPlayTrack = -1;
                        Audio538706.this.reloadPending = false;
                    } else if (Audio538706.this.reloadPending) {
                        Audio538706.this.playTrack(0);
                        Audio538706.this.reloadPending = false;
                    }
                }
                Audio538706.this.updateShuffleIndicator(Audio538706.this.getShuffleMode());
                Audio538706.this.updateRepeatIndicator(Audio538706.this.getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // Only the flag is cleared; audioService keeps its last reference, so playTrack
                // will bind again.
                Audio538706.this.audioBound = false;
            }
        };

        // On connection the cache service is told which record file is current and loads this
        // activity's cache file if present; a CacheSyncTask then reconciles the records for the
        // current playlist.
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                Audio538706.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                Audio538706.this.cacheBound = true;
                Audio538706.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Audio538706.this.audioCacheService.loadIfAvailable(Audio538706.CACHE_FILE_NAME);
                // A new task runs on each connection. Its activity field is set before execute
                // because doInBackground reads it.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio538706.this;
                cacheSyncTask.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                Audio538706.this.cacheBound = false;
                Audio538706.this.cacheMonitor = null;
                // All cache references are cleared, so later actions use DOWNLOAD and DELETE
                // intents instead of direct calls.
                Audio538706.this.audioCacheService = null;
            }
        };

        // Used in onStart and onStop to register and unregister the service and playlist
        // receivers.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(com.norterio.mckekeleutozen.R.string.Audio538706_activity_title);
        // The controls are inflated from a stub; NO_ID keeps the inflated layout's own root id
        // instead of replacing it.
        ViewStub musicControls =
                (ViewStub) this.findViewById(com.norterio.mckekeleutozen.R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(com.norterio.mckekeleutozen.R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            if (view == null) {
                // The layout could not be inflated
                musicControls.setVisibility(View.GONE);
            }
        }
        // Buttons are fetched and given this activity as click listener; any the layout lacks are
        // skipped.
        if (this.playButton == null) {
            this.playButton =
                    (ImageButton) this.findViewById(com.norterio.mckekeleutozen.R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton =
                    (ImageButton) this.findViewById(com.norterio.mckekeleutozen.R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton button =
                (ImageButton) this.findViewById(com.norterio.mckekeleutozen.R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button =
                (ImageButton) this.findViewById(com.norterio.mckekeleutozen.R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button =
                (ImageButton) this.findViewById(com.norterio.mckekeleutozen.R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button =
                (ImageButton) this.findViewById(com.norterio.mckekeleutozen.R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Rows keep a fixed size and scroll vertically; refreshPlaylistView attaches the adapter
        // later.
        this.recyclerView = (RecyclerView) this.findViewById(com.norterio.mckekeleutozen.R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.defaultColor == -1) {
            this.defaultColor = AppInfo.getNameResId(this);
        }

        // Retrieve persistent variables
        boolean trackInfoPending;
        // trackInfoPending records whether the info dialog was open or an info fetch was in
        // progress; either one shortens the playlist cache age below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(Audio538706.SHOWING_TRACK_INFO);
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString(Audio538706.LAST_BAD_7HTML);
            // A restored item means a fetch was interrupted; when the restored progress dialog is
            // prepared, onPrepareDialog starts the fetch again.
            this.pendingTrackItem = savedInstanceState.getParcelable(Audio538706.GETTING_TRACK_INFO);
            if (this.pendingTrackItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(Audio538706.TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(Audio538706.TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(Audio538706.TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(Audio538706.TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(Audio538706.TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(Audio538706.TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(Audio538706.TRACK_INFO_SCROLL_Y, 0);
            this.statusText = savedInstanceState.getString(Audio538706.STATUS_TEXT);
            // Restores the title text shown before recreation.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            // A restored refreshPending is shown once onCreateOptionsMenu finds the refresh item.
            this.refreshPending = savedInstanceState.getBoolean(Audio538706.START_PROGRESS_WHEN_ACTION_READY);
            this.needRefreshAction = savedInstanceState.getBoolean(Audio538706.NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(Audio538706.PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent launchIntent = this.getIntent();
        if (launchIntent != null) {
            // -1 means no track was requested.
            this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        this.reloadPending = false;

        // When the manager is idle, the list is either loaded from file or built here. An
        // expandable list is requested from the manager, which answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED; the second starts an expansion. A plain list is built directly from
        // the resource arrays and shown at once.
        if (!Audio538706_PlaylistManager.isLoading(this)) {
            this.playlistExpandable =
                    Playlist.isExpandable(this,
                            com.norterio.mckekeleutozen.R.array.Audio538706_track_types,
                            com.norterio.mckekeleutozen.R.array.Audio538706_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A saved playlist is reused for up to one day
                long expirationMillisecs = 86400000L;
                // When the info dialog is involved, the maximum age passed is 0 instead of one
                // day.
                if (this.showingTrackInfo || trackInfoPending) {
                    expirationMillisecs = 0;
                }
                // The load request names the shared playlist file and the maximum age of a saved
                // copy.
                Intent loadIntent =
                        new Intent("com.norterio.mckekeleutozen.Audio538706.PlaylistManager.action.LOAD", null, this, Audio538706_PlaylistManager.class);
                loadIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME", Audio538706.PLAYLIST_FILE_NAME);
                loadIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillisecs);
                this.startService(loadIntent);
            } else {
                // Built from parallel resource arrays of files, titles, descriptions and types
                // under the playlist folder, with the stored shuffle and repeat modes applied.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio538706/playlist_980010_245788_538706";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        com.norterio.mckekeleutozen.R.array.Audio538706_track_files,
                        com.norterio.mckekeleutozen.R.array.Audio538706_track_titles,
                        com.norterio.mckekeleutozen.R.array.Audio538706_track_descriptions,
                        com.norterio.mckekeleutozen.R.array.Audio538706_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = this.getShuffleMode();
                tracks.repeatMode = this.getRepeatMode();
                // The class name serves as the playlist id here and in openPlaylistManager, so
                // lists built either way carry the same id.
                tracks.id = this.getClass().getName();
                playlist = tracks.build();
                this.refreshPlaylistView();
            }
        } else {
            // A load or expansion is already running, so no new request is sent. On a fresh start
            // the flags are recomputed; after a restore they were already read from the bundle.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        com.norterio.mckekeleutozen.R.array.Audio538706_track_types,
                        com.norterio.mckekeleutozen.R.array.Audio538706_track_files);
            }
            // Restore the refresh progress if the playlist is still being expanded.
            if (Audio538706_PlaylistManager.isExpanding(this)) {
                this.showRefreshMenu();
            }
        }

        // The volume keys control the media volume in this activity.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The same ad load runs again from onDelayedAdLoad.
        findViewById(com.norterio.mckekeleutozen.R.id.contentAdLayout);
        AdManager.load();

        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Apply the default toolbar text color. It can be replaced later once the toolbar swatch is ready.
        this.applyToolbarTheme(-1);
    }

    /**
     * Updates the seek bar and time display
     */
    private void refreshPlaybackUi() {
        // Get a reference to the seek bar on the main screen
        this.seekBar = (SeekBar) this.findViewById(com.norterio.mckekeleutozen.R.id.seekbar);
        // When the layout has no seek bar nothing is updated, including the buttons and the title.
        if (this.seekBar != null) {
            // The bar is active only while the service plays this activity's playlist; otherwise
            // everything is reset to an idle display.
            if ((this.audioService != null) && (this.isPlayingPlaylist())) {
                this.seekBar.setEnabled(true);
                // If the player is not prepared, the maximum and times are left alone and only the
                // progress is set to zero.
                if (this.audioService.isPrepared()) {
                    // Set the seekbar to the duration
                    this.seekBar.setMax(this.audioService.getDuration());
                    // Make sure the main title has the correct value
                    if (this.trackTitleView == null || this.statusText == null ||
                            this.statusText.equals(this.getString(com.norterio.mckekeleutozen.R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    // Update the time display
                    int position = this.audioService.getCurrentPosition();
                    int duration;
                    // -1 from getCurrentPosition means no position, so the bar and label show
                    // zero.
                    if (position != -1) {
                        String currentTime;
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                        this.setCurrentTimeText(currentTime);
                    } else {
                        this.seekBar.setProgress(0);
                        String currentTime = "0:00";
                        this.setCurrentTimeText(currentTime);
                    }
                    // Update the total time display.
                    duration = this.audioService.getDuration();
                    String totalTime;
                    // A duration of -1 shows "0:00" as the total.
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    } else {
                        totalTime = "0:00";
                    }
                    this.setTotalTimeText(totalTime);
                    // Start updating the time display, if appropriate
                    if (this.audioService.isPlaying()) {
                        // Starts the once-a-second updater, which stops reposting when playback
                        // stops.
                        this.seekBar.postDelayed(this.positionUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is replaced on each refresh. Only drags by the user act on it: they
                // seek the service when it plays this list, and they always update the time label.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar unused,
                                                  int progress,
                                                  boolean fromUser) {
                        if (fromUser && (Audio538706.this.audioService != null)) {
                            // Change the playback position
                            if (Audio538706.this.isPlayingPlaylist()) {
                                Audio538706.this.audioService.seekTo(progress);
                            }
                            String currentTime = TimeFormatter.format(progress);
                            Audio538706.this.setCurrentTimeText(currentTime);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seeker) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seeker) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                // Disable the seek indicator and show zeros
                this.seekBar.setEnabled(false);
                // Idle display: bar and times at zero, the no_track title, blinking stopped, and
                // the rows redrawn.
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                String currentTime = "0:00";
                this.setCurrentTimeText(currentTime);
                String totalTime = "0:00";
                this.setTotalTimeText(totalTime);
                this.setTrackTitle(this.getString(com.norterio.mckekeleutozen.R.string.no_track));
                this.hideTrackTitleBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the two managed dialogs. The info dialog keeps its inflated view in trackInfoView for
     * onPrepareDialog and onSaveInstanceState, and its OK button or cancel clears
     * showingTrackInfo. The progress dialog is indeterminate; cancelling it cancels the running
     * fetch and removes the dialog, so the next request builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(com.norterio.mckekeleutozen.R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(com.norterio.mckekeleutozen.R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Audio538706.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                Audio538706.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_DOWNLOADING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(this.getString(com.norterio.mckekeleutozen.R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Without a pending task the cancel only dismisses the dialog, and the
                        // managed instance stays cached.
                        if (Audio538706.this.pendingTrackTask != null) {
                            Audio538706.this.pendingTrackTask.cancel(true);
                            Audio538706.this.pendingTrackTask = null;
                            Audio538706.this.pendingTrackItem = null;
                            Audio538706.this.removeDialog(DIALOG_DOWNLOADING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        // Call the superclass version
        super.onDelayedAdLoad();

        findViewById(com.norterio.mckekeleutozen.R.id.contentAdLayout);
        AdManager.load();
    }

    /**
     * Below API 23 writing settings needs no runtime grant, so true is returned; from API 23 on
     * the system decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Without a TelephonyManager the device is assumed to have phone service; PHONE_TYPE_NONE
     * means it has none.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;
        // Test whether we are running on a phone.
        TelephonyManager telephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            hasService = (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasService;
    }

    /**
     * Negative positions, such as a row with no adapter position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        // Play the item
        this.playTrack(position);
        Audio538706.buildEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu, only for a valid position. Each entry uses its action as group
     * id and the position as item id, matching onContextItemSelected. The header is the track
     * title, or a generic title when the item is null, and the info entry is added only when there
     * is an item.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu,
                                          int position) {
        AudioItem item = null;
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                item = this.playlist.getItem(position);
                if (item != null) {
                    // Use the track title as the header.
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXT_MENU_INFO_ID, position, 0, com.norterio.mckekeleutozen.R.string.audio_context_menu_track_info);
                } else {
                    // Use the generic title.
                    menu.setHeaderTitle(com.norterio.mckekeleutozen.R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs phone service; setAsSound repeats that check.
                if (this.ringtoneMenuEnabled) {
                    if (this.hasPhoneService()) {
                        // This device has phone service, so we can set as ringtone
                        menu.add(CONTEXT_MENU_RINGTONE_ID, position, 0, com.norterio.mckekeleutozen.R.string.audio_context_menu_ringtone);
                    }
                }
                if (this.notificationMenuEnabled) {
                    // Can set as notification sound
                    menu.add(CONTEXT_MENU_NOTIFICATION_SOUND_ID, position, 0, com.norterio.mckekeleutozen.R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmMenuEnabled) {
                    // Can set as alarm sound
                    menu.add(CONTEXT_MENU_ALARM_SOUND_ID, position, 0, com.norterio.mckekeleutozen.R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareMenuEnabled) {
                    menu.add(CONTEXT_MENU_SHARE_ID, position, 0, com.norterio.mckekeleutozen.R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Starts a new expansion. A list built from this activity's folder, modes and id without
     * calling addTracks is placed in the manager's static current playlist. The resource array ids
     * and file name go as extras, and SAVE_AFTER_EXPANDING makes the manager save the result. The
     * result arrives as PLAYLIST_EXPANDED, which hides the progress shown here.
     */
    private void openPlaylistManager() {
        Intent expansionIntent =
                new Intent("com.norterio.mckekeleutozen.Audio538706.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio538706_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio538706/playlist_980010_245788_538706";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.id = this.getClass().getName();
        // The manager reads this static current playlist, so it must be set before the service
        // intent starts.
        Audio538706_PlaylistManager.setCurrentPlaylist(expander.build());
        expansionIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILES_RES_ID",
                com.norterio.mckekeleutozen.R.array.Audio538706_track_files);
        expansionIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.TITLES_RES_ID",
                com.norterio.mckekeleutozen.R.array.Audio538706_track_titles);
        expansionIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.norterio.mckekeleutozen.R.array.Audio538706_track_descriptions);
        expansionIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.norterio.mckekeleutozen.R.array.Audio538706_track_types);
        expansionIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME", Audio538706.PLAYLIST_FILE_NAME);
        expansionIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expansionIntent);
        this.showRefreshMenu();
    }

    /**
     * Points the list at the current playlist, creating the adapter on the first call, and
     * restores the scroll position saved under "listIndex". It then starts a requested track or a
     * pending reload. If the service is not connected yet the request stays, and
     * onServiceConnected handles it instead.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            // This activity serves as the adapter's context, item click listener and context menu
            // listener.
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist, com.norterio.mckekeleutozen.R.layout.audio_list_row_audio538706);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisiblePosition = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }

        if ((this.playlist != null) && (this.audioService != null)) {
            if (this.autoPlayTrack >= 0) {
                // A specific track was requested: play it if the player is stopped,
                // or paused on a different playlist.
                boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                boolean stopped = this.audioService.isStopped();
                boolean paused = this.audioService.isPaused();
                if (stopped || (paused && !sameList)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.reloadPending = false;
            } else if (this.reloadPending) {
                // Start the reloaded playlist from the beginning under the same conditions.
                boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                boolean stopped = this.audioService.isStopped();
                boolean paused = this.audioService.isPaused();
                if (stopped || (paused && !sameList)) {
                    this.playTrack(0);
                }
                this.reloadPending = false;
            }
        }
    }

    /**
     * The modes are kept in a named preferences file, separate from getPreferences, which holds
     * the scroll position and player state.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.norterio.mckekeleutozen.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF; for example, a stored "ONE_TRACK" gives
     * ONE_TRACK. valueOf throws on a stored name that is not a RepeatMode. The playlist and
     * service fallbacks are reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            String string = prefs.getString("REPEAT_MODE", Audio538706.DEFAULT_REPEAT_MODE.name());
            mode = Playlist.RepeatMode.valueOf(string);
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            mode = Audio538706.DEFAULT_REPEAT_MODE;
        }
        return mode;
    }

    /**
     * Same scheme for shuffle under "PLAYLIST_MODE", defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        // Get the previously selected shuffle mode
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            String string = prefs.getString("PLAYLIST_MODE", Audio538706.DEFAULT_SHUFFLE_MODE.name());
            mode = Playlist.ShuffleMode.valueOf(string);
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Audio538706.DEFAULT_SHUFFLE_MODE;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, plus the playlist's playback state and current index, to
     * the activity's preferences; refreshPlaylistView reads "listIndex" back.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstVisibleIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list, so 0 is stored instead.
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }

            // Record both the first visible item of the playlist and what state the
            // player is in.
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the service reports. CacheSyncTask calls it from its worker thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands a new list to the service while keeping the service's current track. Callers assign
     * the new list to this.playlist first, so the check against this.playlist compares the
     * service's list with the new one. If their contents differ but they are the same playlist,
     * the current track is located in the new list; if they are different playlists, the service
     * keeps its own list. The new list also takes the player's state.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new list
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is used only if it still points at the item the service
                    // is playing; otherwise the item is looked up with indexOf, then by uri.
                    // Example: the service plays uri "a.mp3", which the new list holds at index 5,
                    // so the new list's current index becomes 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // If no valid index is found, the new list keeps its own selection.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getState();
            }
            // startIndex is reset on each hand-over.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and player state are saved on each pause, so a recreated or
        // restarted activity returns to the same row.
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Fills the managed dialogs before each showing. The info dialog gets its title, or a no-title
     * placeholder. Artist, album, year, trackInfoShoutcast and description each show heading,
     * divider line and text when non-empty and hide all three otherwise. The progress dialog
     * starts the metadata task that suits pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Set the track info screen
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView view =
                        (TextView) this.trackInfoView.findViewById(com.norterio.mckekeleutozen.R.id.title_text);
                if (view != null) {
                    // Title
                    String title;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    } else {
                        title = this.getString(com.norterio.mckekeleutozen.R.string.track_has_no_title);
                    }
                    view.setText(title);
                }
                // Artist
                View heading = this.trackInfoView.findViewById(com.norterio.mckekeleutozen.R.id.artist_heading);
                View line =
                        this.trackInfoView.findViewById(com.norterio.mckekeleutozen.R.id.artist_line);
                view =
                        (TextView) this.trackInfoView.findViewById(com.norterio.mckekeleutozen.R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(this.trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                // Album
                heading = this.trackInfoView.findViewById(com.norterio.mckekeleutozen.R.id.album_heading);
                line =
                        this.trackInfoView.findViewById(com.norterio.mckekeleutozen.R.id.album_line);
                view =
                        (TextView) this.trackInfoView.findViewById(com.norterio.mckekeleutozen.R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(this.trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                // Year
                heading = this.trackInfoView.findViewById(com.norterio.mckekeleutozen.R.id.year_heading);
                line =
                        this.trackInfoView.findViewById(com.norterio.mckekeleutozen.R.id.year_line);
                view =
                        (TextView) this.trackInfoView.findViewById(com.norterio.mckekeleutozen.R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(this.trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                // Shoutcast info
                heading = this.trackInfoView.findViewById(com.norterio.mckekeleutozen.R.id.shoutcast_heading);
                line =
                        this.trackInfoView.findViewById(com.norterio.mckekeleutozen.R.id.shoutcast_line);
                view =
                        (TextView) this.trackInfoView.findViewById(com.norterio.mckekeleutozen.R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(this.trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                // Description
                heading = this.trackInfoView.findViewById(com.norterio.mckekeleutozen.R.id.description_heading);
                line =
                        this.trackInfoView.findViewById(com.norterio.mckekeleutozen.R.id.description_line);
                view =
                        (TextView) this.trackInfoView.findViewById(com.norterio.mckekeleutozen.R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(this.trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        ScrollView scroller =
                                (ScrollView) this.trackInfoView.findViewById(com.norterio.mckekeleutozen.R.id.scrollview);
                        if (scroller != null) {
                            final ScrollView scrollView = scroller;
                            // Scrolling is posted so the saved offset is applied after the scroll
                            // view has laid out its new content.
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio538706.this.trackInfoScrollY);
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
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_DOWNLOADING_TRACK_INFO) {
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        // Success clears lastBadHtml, and an empty result records this uri so the
                        // next request for it skips the query; either way the result is shown.
                        MetadataLoadTask.AudioListener callback = new MetadataLoadTask.AudioListener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata result) {
                                if (result != TrackMetadata.empty()) {
                                    Audio538706.this.lastBadHtml = null;
                                } else {
                                    Audio538706.this.lastBadHtml = item.uri;
                                }
                                Audio538706.this.showTrackInfoAsync(item, result);
                            }
                            // Errors with code -1 or -3 record the url as bad; other codes leave
                            // lastBadHtml unchanged.
                            @Override public void onError(String url, int code) { if (code == -1 || code == -3) Audio538706.this.lastBadHtml = url; }
                        };
                        MetadataLoadTask metadataTask = new MetadataLoadTask(callback);
                        // Stored before execute so cancelling the progress dialog can reach it.
                        this.pendingTrackTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfoAsync(item, TrackMetadata.empty());
                    }
                } else {
                    // The audio item is a file
                    this.pendingTrackItem = item;
                    InfoCallback callback = new Audio538706_TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        // The file is an asset
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        this.pendingTrackTask = assetTask;
                        try {
                            String assetPath = item.uri;
                            // Asset URIs are relative to the playlist's asset folder: folder
                            // "music" and uri "a.mp3" open "music/a.mp3". A null or empty folder
                            // leaves the uri unchanged, as does a playlist that is not loaded yet
                            // when a restored request is prepared.
                            String albumFolder = (this.playlist != null) ? this.playlist.folder : null;
                            if (albumFolder != null && !"".equals(albumFolder)) {
                                assetPath = albumFolder + "/" + assetPath;
                            }
                            // openFd works only on uncompressed assets and throws IOException
                            // otherwise, which the catch below handles.
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // On failure the fetch is abandoned and empty info is shown, posted so
                            // it runs after this onPrepareDialog call returns.
                            e.printStackTrace();
                            this.pendingTrackTask = null;
                            this.pendingTrackItem = null;
                            if (this.uiHandler != null) {
                                Audio538706.this.uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio538706.this.showTrackInfoAsync(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(callback);
                        this.pendingTrackTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed on the next turn of the
                // main thread.
                if (this.uiHandler != null) {
                    Audio538706.this.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio538706.this.removeDialog(DIALOG_DOWNLOADING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Each time the menu is prepared, checks the submenu entries that match the stored modes. Any
     * repeat mode other than ALL_TRACKS or ONE_TRACK checks the off entry, and any shuffle mode
     * other than SEQUENTIAL checks the on entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(com.norterio.mckekeleutozen.R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode currentMode = this.getShuffleMode();
                int toCheck;
                if(currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    toCheck = com.norterio.mckekeleutozen.R.id.shuffle_mode_off;
                } else{
                    toCheck = com.norterio.mckekeleutozen.R.id.shuffle_mode_on;
                }
                MenuItem toCheckItem = shuffleMenu.findItem(toCheck);
                if (toCheckItem != null) {
                    toCheckItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(com.norterio.mckekeleutozen.R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode currentMode = this.getRepeatMode();
                int toCheck = com.norterio.mckekeleutozen.R.id.repeat_mode_off;
                switch (currentMode) {
                    case ALL_TRACKS:
                        toCheck = com.norterio.mckekeleutozen.R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        toCheck = com.norterio.mckekeleutozen.R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }
                MenuItem toCheckItem = repeatMenu.findItem(toCheck);
                if (toCheckItem != null) {
                    toCheckItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a set-sound request after the storage permission prompt. Codes 1, 2 and 3 map to
     * ringtone, notification and alarm, and the sound is applied only if the first result is a
     * grant; other codes go to the superclass. The stored request is cleared afterwards in all
     * cases.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted.
                    this.setAsSound(this.pendingPermissionTarget, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted.
                    this.setAsSound(this.pendingPermissionTarget, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted.
                    this.setAsSound(this.pendingPermissionTarget, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTarget = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads are resumed only for expandable playlists.
        if (this.playlistExpandable) {
            AdManager.resume();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Call the superclass method
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as retained across a configuration change; onPause clears the mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog and title state for recreation. The pending item is written only while
     * a fetch is running, and the scroll offset is read from the live scroll view only while the
     * info dialog is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Save variables if appropriate
        if (this.pendingTrackItem != null) {
            bundle.putParcelable(Audio538706.GETTING_TRACK_INFO, this.pendingTrackItem);
        }
        // Saved so a recreated activity still skips a stream that failed.
        bundle.putString(Audio538706.LAST_BAD_7HTML, this.lastBadHtml);
        bundle.putBoolean(Audio538706.SHOWING_TRACK_INFO, this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(com.norterio.mckekeleutozen.R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(Audio538706.TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        bundle.putString(Audio538706.TRACK_INFO_TITLE, this.trackInfoTitle);
        bundle.putString(Audio538706.TRACK_INFO_ALBUM, this.trackInfoAlbum);
        bundle.putString(Audio538706.TRACK_INFO_ARTIST, this.trackInfoArtist);
        bundle.putString(Audio538706.TRACK_INFO_YEAR, this.trackInfoYear);
        bundle.putString(Audio538706.TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        bundle.putString(Audio538706.TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        bundle.putBoolean(Audio538706.START_PROGRESS_WHEN_ACTION_READY, this.refreshPending);
        bundle.putBoolean(Audio538706.NEED_REFRESH_ACTION, this.needRefreshAction);
        bundle.putBoolean(Audio538706.PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        bundle.putString(Audio538706.STATUS_TEXT, this.statusText);
    }

    /**
     * Binds to the audio and cache services, registers the three local broadcast receivers, and
     * refreshes the playback UI. With no service instance yet, the refresh shows the idle display,
     * and onServiceConnected refreshes again once the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.streamMode = PodcastPreferences.getPlayerType(this);

        if ((!this.audioBound) && (!this.audioBinding)) {
            this.audioBinding = true;
            // The intent carries the START action and PLAYER_TYPE 0; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent intent = new Intent("com.norterio.mckekeleutozen.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.norterio.mckekeleutozen.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes the result of bindService, so a failed bind leaves it false and the
        // next onStart tries again.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.norterio.mckekeleutozen.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and sets
        // the field to null, so each start registers it once.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.norterio.mckekeleutozen.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.norterio.mckekeleutozen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.norterio.mckekeleutozen.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.norterio.mckekeleutozen.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.norterio.mckekeleutozen.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(
                        this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.norterio.mckekeleutozen.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.norterio.mckekeleutozen.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(
                        this.ringtoneReceiver, intentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.norterio.mckekeleutozen.Audio538706.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.norterio.mckekeleutozen.Audio538706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.norterio.mckekeleutozen.Audio538706.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.norterio.mckekeleutozen.Audio538706.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.norterio.mckekeleutozen.Audio538706.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(
                        this.playlistManagerReceiver, intentFilter);
            }
        }
        this.refreshPlaybackUi();
    }

    /**
     * Undoes what onStart set up. It saves an expandable playlist unless a save is already
     * running, cancels the cache sync, unbinds both services, unregisters the receivers, forgets
     * the cached views and hides the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable &&
                (!Audio538706_PlaylistManager.isSaving(this))) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Also undoes a bind that has not connected yet, and resets both flags so onStart binds
        // again.
        if (this.audioBound || this.audioBinding) {
            this.unbindService(this.audioServiceConnection);
            this.audioBound = false;
            this.audioBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        // Unregister the receivers we use to get status info from
        // background services
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are cleared so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;

        this.hideRefreshMenu();
    }

    /**
     * The manager reads the static current playlist, so it is set before the SAVE intent starts
     * the service.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent =
                new Intent("com.norterio.mckekeleutozen.Audio538706.PlaylistManager.action.SAVE", null, this, Audio538706_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME", Audio538706.PLAYLIST_FILE_NAME);
        Audio538706_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(savePlaylistIntent);
    }

    /**
     * Expands the refresh item's action view to show progress. Before the menu exists, the request
     * is kept in refreshPending and onCreateOptionsMenu shows it.
     */
    private void showRefreshMenu() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshPending = false;
        } else {
            this.refreshPending = true;
        }
    }

    /**
     * Collapses the progress and drops any pending request to show it.
     */
    private void hideRefreshMenu() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshPending = false;
    }

    /**
     * Stops the blinker and leaves the time visible; both happen only once the time view has been
     * found.
     */
    private void hideTrackTitleBlink() {
        if (this.trackTitleBlinker != null) {
            if (this.currentTimeView != null) {
                this.trackTitleBlinker.stop();
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True when a service instance exists and its playlist is the same playlist as the activity's;
     * false when either is missing.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlaying = false;
        if ((this.audioService != null) && (this.playlist != null)) {
            isPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
        }
        return isPlaying;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A background of -1 means no swatch color, so the bar keeps its color. The text color, which
     * may also be -1, goes to applyToolbarTheme, which maps -1 to the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout layout =
                    (LinearLayout) this.findViewById(com.norterio.mckekeleutozen.R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(textColor);
    }

    @Override
    protected void setContentView() {
        this.setContentView(com.norterio.mckekeleutozen.R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context arg0, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's records for each item of the playlist off the main thread;
     * the activity field must be set before execute. With a service instance it also marks the
     * current track as playing, streaming or paused, resets stale playing marks and resumes queued
     * downloads. Without one it only checks files on disk. The Boolean result tells onPostExecute
     * whether the rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio538706 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean updated = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // When cache storage is disabled, every cached file counts as missing.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isPrefetchEnabled();
                if (this.activity.audioService != null) {
                    boolean playingPlaylist = playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // Tracks are compared with the service's current item only while it plays this
                    // list; otherwise they are compared with AudioItem.empty().
                    AudioItem currentItem = playingPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop stops early when the task is cancelled.
                    for (int i = 0; (i < count) && (!this.isCancelled()); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.sameTrack(currentItem);
                            // Only items with a cache record are checked. A cached record whose
                            // file is gone is marked not cached. A DOWNLOADED record not yet
                            // marked cached is marked cached if the file exists, or reset to NONE
                            // if not.
                            if (this.activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        // The cached file is gone
                                        this.activity.audioCacheService.setCached(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With prefetch on, queued downloads of cacheable items that are
                                // not live streams are queued again.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Resume the queued download
                                    if (item.isCacheable() && (!item.type.isLiveStream())) {
                                        this.activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !isCurrent)) {
                                    // The item is marked as playing but isn't the current track
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track's mark follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (playingPlaylist && isCurrent) {
                                // This is the current track
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setStatus(uri, newState);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a service instance only the file checks run; an item counts as
                    // updated whenever its record changed.
                    int count = playlist.size();
                    for (int i = 0; (i < count) && (!this.isCancelled()); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }
            return new Boolean(updated);
        }

        /**
         * Runs on the main thread. Rows are redrawn only if something changed and the task was not
         * cancelled meanwhile.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean updated = (Boolean) result;
            if (!this.isCancelled() && updated && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives playlist manager results. A loaded or expanded list replaces the activity's list,
     * takes the stored modes, is synced to the service and shown. A missing saved list starts an
     * expansion, and an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norterio.mckekeleutozen.Audio538706.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Use the loaded playlist and update the adapter.
                boolean inUse = true;
                // inUse is computed against the old list before it is replaced. It is true when a
                // service exists and either holds no list or holds the same playlist as this
                // activity.
                if (Audio538706.this.audioService == null
                        || Audio538706.this.audioService.getPlaylist() != null
                        && !Audio538706.this.audioService.getPlaylist().isSameAs(Audio538706.this.playlist)) {
                    inUse = false;
                }
                Playlist.RepeatMode repeatMode = Audio538706.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio538706.this.getShuffleMode();
                // The manager passes the list through its static current playlist, not through the
                // intent.
                Playlist receivedPlaylist = Audio538706_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    Audio538706.this.playlist = receivedPlaylist;
                    Audio538706.this.playlist.repeatMode = repeatMode;
                    Audio538706.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs after the assignment, so its check against
                    // this.playlist sees the new list.
                    Audio538706.this.syncServicePlaylist(Audio538706.this.playlist);
                    Audio538706.this.refreshPlaylistView();
                    Audio538706.this.updateShuffleIndicator(Audio538706.this.getShuffleMode());
                    Audio538706.this.updateRepeatIndicator(Audio538706.this.getRepeatMode());

                    // Save the new playlist
                    Audio538706.this.savePlaylist();

                    // Update the service and the UI
                    if (inUse) {
                        // The list goes to the service only if, before the swap, the service was
                        // playing this playlist or holding none.
                        Audio538706.this.audioService.setPlaylist(Audio538706.this.playlist);
                        Audio538706.this.audioService.startIndex = 0;
                    }
                    Audio538706.this.refreshPlaybackUi();
                    // If the player is paused, blink the current time
                    if ((Audio538706.this.audioService != null) && (Audio538706.this.isPlayingPlaylist()) &&
                            (Audio538706.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (Audio538706.this.trackTitleBlinker != null) {
                            Audio538706.this.trackTitleBlinker.start();
                        }
                    }
                }
            } else if ("com.norterio.mckekeleutozen.Audio538706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist exists. Expand one.
                Audio538706.this.openPlaylistManager();
            } else if ("com.norterio.mckekeleutozen.Audio538706.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // A playlist has been expanded.
                // Update the UI with the new playlist.
                boolean inUse = true;
                // Handled like PLAYLIST_LOADED but without the save and blink steps; the progress
                // is hidden afterwards even when no list arrived.
                if (Audio538706.this.audioService == null
                        || Audio538706.this.audioService.getPlaylist() != null
                        && !Audio538706.this.audioService.getPlaylist().isSameAs(Audio538706.this.playlist)) {
                    inUse = false;
                }
                Playlist.RepeatMode repeatMode = Audio538706.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio538706.this.getShuffleMode();
                Playlist receivedPlaylist = Audio538706_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    Audio538706.this.playlist = receivedPlaylist;
                    Audio538706.this.playlist.repeatMode = repeatMode;
                    Audio538706.this.playlist.shuffleMode = shuffleMode;
                    Audio538706.this.syncServicePlaylist(Audio538706.this.playlist);
                    Audio538706.this.refreshPlaylistView();
                    Audio538706.this.updateShuffleIndicator(Audio538706.this.getShuffleMode());
                    Audio538706.this.updateRepeatIndicator(Audio538706.this.getRepeatMode());

                    // Update the service
                    if (inUse) {
                        Audio538706.this.audioService.setPlaylist(Audio538706.this.playlist);
                        Audio538706.this.audioService.startIndex = 0;
                    }
                }

                // Hide the refresh progress
                Audio538706.this.hideRefreshMenu();
            } else if ("com.norterio.mckekeleutozen.Audio538706.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws if the status is not a PlaylistStatus name; only ERROR_EXPANDING
                // changes the UI.
                String statusString = intent.getStringExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // Hide the refresh progress
                            Audio538706.this.hideRefreshMenu();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives playback broadcasts and updates the controls; all of them are ignored while the
     * service plays a different list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!Audio538706.this.isPlayingPlaylist()) {
                // Ignore if not playing the current playlist
                return;
            }
            if ("com.norterio.mckekeleutozen.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.norterio.mckekeleutozen.extra.STATE");
                intent.getIntExtra("com.norterio.mckekeleutozen.extra.PLAYER_TYPE", 0);
                // A missing or unknown STATE extra makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Paused shows the play button and blinks the current time.
                    case Paused:
                        // Update the play/pause button
                        Audio538706.this.updatePlayPauseButtons(false);
                        // Start blinking the current time
                        if (Audio538706.this.trackTitleBlinker != null) {
                            Audio538706.this.trackTitleBlinker.start();
                        }
                        break;

                    case Playing:
                        // Update the current position and total duration time views
                        Audio538706.this.refreshPlaybackUi();
                        // Update the play/pause button
                        Audio538706.this.updatePlayPauseButtons(true);
                        // Stop blinking
                        Audio538706.this.hideTrackTitleBlink();
                        break;

                    // Preparing shows the new title and the pause button and sets the position to
                    // zero before any progress exists.
                    case Preparing:
                        // Update the main title
                        if (Audio538706.this.audioService != null) {
                            Audio538706.this.setTrackTitle(Audio538706.this.audioService.getNowPlayingText());
                        }
                        // Update the play/pause button
                        Audio538706.this.updatePlayPauseButtons(true);
                        // Stop blinking
                        Audio538706.this.hideTrackTitleBlink();
                        // Display zero for the position
                        if (Audio538706.this.seekBar != null) {
                            Audio538706.this.seekBar.setProgress(0);
                        }
                        String currentTime = "0:00";
                        Audio538706.this.setCurrentTimeText(currentTime);
                        break;

                    // Stopped looks the seek bar up again if needed, sets it to zero, shows play
                    // and stops blinking. It clears a real title but leaves the no_track
                    // placeholder.
                    case Stopped:
                        if (Audio538706.this.seekBar == null) {
                            Audio538706.this.seekBar =
                                    (SeekBar) Audio538706.this.findViewById(com.norterio.mckekeleutozen.R.id.seekbar);
                        }
                        if (Audio538706.this.seekBar != null) {
                            // Display zero for the position
                            Audio538706.this.seekBar.setProgress(0);
                        }
                        currentTime = "0:00";
                        Audio538706.this.setCurrentTimeText(currentTime);
                        // Update the play/pause button
                        Audio538706.this.updatePlayPauseButtons(false);
                        // Stop blinking
                        Audio538706.this.hideTrackTitleBlink();
                        if (Audio538706.this.statusText != null &&
                                (!Audio538706.this.statusText.equals(Audio538706.this.getString(com.norterio.mckekeleutozen.R.string.no_track)))) {
                            // Clear the status
                            Audio538706.this.setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Refresh the results view
                RecyclerView.Adapter adapter = Audio538706.this.recyclerView.getAdapter();
                // Rows are redrawn after each state change.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.norterio.mckekeleutozen.broadcast.POSITION_CHANGED".equals(action)) {
                // Move the seek bar to the current position and update the time display
                if (Audio538706.this.seekBar != null) {
                    // The position uses the seek bar's units and is 0 when the extra is missing.
                    int position = intent.getIntExtra("com.norterio.mckekeleutozen.extra.SEEK_POSITION", 0);
                    Audio538706.this.seekBar.setProgress(position);
                    String currentTime = TimeFormatter.format(position);
                    Audio538706.this.setCurrentTimeText(currentTime);
                }
            } else if ("com.norterio.mckekeleutozen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Show the now-playing text, "no track" when it is empty,
                // and nothing while the player is stopped.
                String message = intent.getStringExtra("com.norterio.mckekeleutozen.extra.NOW_PLAYING_TEXT");
                // Example: empty text while playing shows no_track, and new text while stopped
                // with a real title showing gives an empty title.
                if (message == null || message.length() == 0) {
                    message = Audio538706.this.getString(com.norterio.mckekeleutozen.R.string.no_track);
                } else if (Audio538706.this.audioService != null &&
                        Audio538706.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
                        Audio538706.this.statusText != null &&
                        !Audio538706.this.statusText.equals(Audio538706.this.getString(com.norterio.mckekeleutozen.R.string.no_track))) {
                    message = "";
                }
                Audio538706.this.setTrackTitle(message);
            } else if ("com.norterio.mckekeleutozen.broadcast.ERROR".equals(action)) {
                // Display the error message
                String message = intent.getStringExtra("com.norterio.mckekeleutozen.extra.ERROR_MESSAGE");
                // A null message leaves the title unchanged.
                if (message != null) {
                    Audio538706.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norterio.mckekeleutozen.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.norterio.mckekeleutozen.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
