/*
 * Shows a playlist of audio tracks in a list with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback by binding to AudioService and sending it intents. The playlist is
 * either built at once from resource arrays or loaded and expanded by the background
 * Audio538694_PlaylistManager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the playback and cache services and registers the
 * receivers, and onStop undoes both, so the audioService and audioCacheService fields may be null
 * at any time and nearly every path checks them first. Per-row context actions can set a ringtone
 * through a two-step permission flow, share a track, manage cached downloads, or open a details
 * dialog filled by background metadata tasks. Playback state is mirrored in the UI by
 * updatePlayerUi, by a self-rescheduling seekbar runnable and by AudioServiceReceiver.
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
 * Handles its own control clicks and, through the adapter interfaces, row clicks and row context
 * menus. refreshAdapter passes this activity to PlaylistAdapter for each of those roles.
 */
public class Audio538694 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {


    //region Constants

    private static boolean debugEnabled = true;

    /**
     * Shared by every instance; isParentReachable uses it only to test whether the activity runs
     * under the "material" theme.
     */
    private static AndromoActivity.ToolbarThemePolicy activityHelper =
        new AndromoActivity.ToolbarThemePolicy();

    // Custom toolbar colors
    private int toolbarColor; // background color of the music controls
    /**
     * -1 means not yet set; onCreate replaces it with the value of AppInfo.getNameResId, and the
     * share paths pass it to AppInfo.getName to build the fallback text.
     */
    int accentColor = -1;

    //endregion


    //region Variables & Members

    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The activity's current playlist. onCreate builds it directly, PlaylistManagerReceiver
     * replaces it with the manager's result, and onServiceConnected may swap it for the service's
     * own instance so both sides share one object.
     */
    private Playlist playlist;
    private AudioCacheApi playlistState;

    /**
     * serviceBound turns true in onServiceConnected, while serviceBinding marks a bindService call
     * that may not have connected yet; onStart skips binding when either is set and onStop unbinds
     * when either is set, clearing both.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    /**
     * Reference taken from the binder in onServiceConnected and cleared in onDestroy; null before
     * the first connection, so callers test it before sending any intent.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set when the cache service connects; the context-menu download actions fall back to sending
     * intents to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;

    private boolean cacheBound;

    /**
     * Holds the return value of bindService, so a failed bind leaves it false and the next onStart
     * tries again.
     */
    private boolean cacheBinding;

    /**
     * Item whose details are being fetched while the progress dialog shows; it is saved under
     * GETTING_TRACK_INFO so a recreated activity counts as restoring and onPrepareDialog can
     * restart the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Background metadata task now running; the progress dialog's cancel listener and onDestroy
     * cancel it.
     */
    TrackInfoTask pendingTask;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * All four flags start true; each both adds its entry in onCreateContextMenu and gates the
     * matching case in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar menu.
     */
    private boolean shareActionEnabled = true;

    /**
     * Remember which sound type and which row a ringtone request is for while the permission
     * dialogs or the system settings screen are in front; -1 in either means no request is
     * pending, and every path that ends a flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null when needRefreshAction is
     * false.
     */
    private MenuItem refreshMenuItem;

    private View trackInfoView;

    /**
     * Scroll offset of the details dialog; onSaveInstanceState reads it from the scroll view and
     * onPrepareDialog restores it with a posted scrollTo.
     */
    int trackInfoScrollY;

    /**
     * Text shown by the details dialog; applyShoutcastInfo or the tag callback fills it,
     * onPrepareDialog reads it, and the instance-state Bundle keeps it across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True when refresh progress was asked for before the refresh menu item existed;
     * onCreateOptionsMenu then starts the progress.
     */
    private boolean progressStarted;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * True from the moment the details dialog is shown until its OK button or cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * Last stream URL whose metadata load reported error code -1 or -3; isNewHtml compares against
     * it so a repeat details request for that URL skips the network fetch. Being volatile, a write
     * from the listener is visible to any thread that later reads it.
     */
    volatile String lastBadHtml;
    private CacheSyncTask cacheTask;

    /**
     * True when the playlist comes from the playlist manager rather than from a direct build;
     * onStop saves the playlist file and onRestart resumes ads only in that case.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next onServiceConnected or refreshAdapter starts playback at index 0 and
     * clears it; onCreate clears it at start.
     */
    private boolean refreshPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Read from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused for every mode message, so a quick second change replaces the text instead
     * of queuing another toast.
     */
    private Toast toast = null;

    /**
     * Starting colors only; applyToolbarColors overwrites both from the toolbar theme or the
     * swatch color, and the shuffle and repeat icons use them to show their state.
     */
    private int defaultColor = -536870913;
    private int activeColor = -536870913;

    /**
     * Created during construction, so it posts to the main thread's looper; the metadata callbacks
     * use it to touch dialogs from the main thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Row index from the AUTO_PLAY_TRACK extra, -1 for none; onServiceConnected or refreshAdapter
     * consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    //endregion

    // Unique identifier for base activity
    private static String getEventAction() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Keys for the instance-state Bundle; AUTO_PLAY_TRACK and FROM_NOTIFICATION_SEEKBAR are read
     * from the launching intent instead.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String PROGRESS_STARTED = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_SEEKBAR = "fromNotification";

    /**
     * Dialog ids passed to showDialog, built in onCreateDialog and refilled in onPrepareDialog
     * before each showing.
     */
    private static final int DIALOG_TYPE_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Context-menu group ids; the group selects the action and the item id carries the row
     * position, as set up in onCreateContextMenu.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;

    private static final int CONTEXT_MENU_NOTIFICATION_SOUND   = 2;

    private static final int CONTEXT_MENU_ALARM_SOUND = 3;

    private static final int CONTEXT_MENU_SHARE_ITEM = 4;

    private static final int CONTEXT_MENU_DETAILS = 6;

    /**
     * The three sound codes serve both as runtime-permission request codes and as keys that
     * setRingtoneWithPermission and onRequestPermissionsResult map to RingtoneManager types.
     */
    private static final int REQUEST_SET_RINGTONE = 1;

    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;

    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen, handled in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * True when a service reference exists and its playlist isSameAs this activity's; it does not
     * look at the playback state, so a paused or stopped service holding the same playlist also
     * counts.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * From API 23 changing system sounds needs the write-settings grant that
     * Settings.System.canWrite reports; on older releases it is treated as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Only a device that reports PHONE_TYPE_NONE counts as unable to ring; a missing
     * TelephonyManager counts as capable.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * First step of the ringtone flow when the write-settings grant is missing: it stores the
     * request, asks the user, and on OK opens the system settings screen for this package.
     * onActivityResult then resumes with setRingtoneWithPermission if the grant was given.
     */
    private void requestWriteSettingsPermission(int requestCode, int viewHolderPosition) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = viewHolderPosition;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // showConfirmDialog passes this one listener to both buttons, so the button id
                    // decides; Cancel falls to default and drops the pending request.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.norterio.mckekeleutozen"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Second step of the ringtone flow: it makes sure WRITE_EXTERNAL_STORAGE is granted before
     * handing the row to setRingtone. When the permission is missing, the answer comes back in
     * onRequestPermissionsResult, which reads the row from pendingTrackIndex because the callback
     * carries only the request code.
     */
    private void setRingtoneWithPermission(int requestCode, int viewHolderPosition) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = viewHolderPosition;

        // Verify that all required permissions have been granted
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Permission not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain why the permission is needed before asking again
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Reads the field rather than the parameter because this runs
                                    // later, after the dialog; it holds the same value unless
                                    // another flow has reset it.
                                    ActivityCompat.requestPermissions(Audio538694.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                    break;

                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else {
                // request the permission directly
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        }
        else {
            // Permission has already been granted
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setRingtone(viewHolderPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtone(viewHolderPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM_SOUND:
                    setRingtone(viewHolderPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The flow ends here when permission was already granted, so the pending pair goes
            // back to -1.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Maps a RingtoneManager type to the user-facing word inserted into the error toasts; any
     * other type throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(id);
    }

    /**
     * Runs the checks in order (external storage mounted, playlist present, valid row, not a live
     * stream, and a phone-capable device for the phone ringtone type) and shows a toast and
     * returns at the first failure. Only then does it start SetRingtoneService with the item, the
     * playlist folder and the sound type.
     */
    private void setRingtone(int viewHolderPosition, int ringtoneType) {

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // external storage is not writable, tell the user and exit

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;
            // An index out of range leaves audioItem null and leads to the could-not-get-item
            // toast instead of an exception.
            if (playlist.isValidIndex(viewHolderPosition)) {
                audioItem = playlist.getItem(viewHolderPosition);
            }

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // cannot use streaming audio as ringtone
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                    return;
                }

                if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    // wifi device, cannot play phone ringtone
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.norterio.mckekeleutozen.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.norterio.mckekeleutozen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.norterio.mckekeleutozen.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible while playback is
     * paused. blinkVisible starts false, so the first tick hides the label and the second shows it
     * again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Read at run time by the blinker's runnable, so declaring it after the blinker field is
     * harmless.
     */
    private boolean blinkVisible = false;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio538694_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    // Set the status text and remember it.
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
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

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Besides stopping the timer, forces the label visible, because a blink may have left it
     * hidden; nothing happens before the label has been looked up.
     */
    void stopBlinking() {

        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the seekbar at 0 and the time label at "0:00", looking up the seekbar first if onStop
     * cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Reads the stored settings rather than the playlist, so the icons match the preferences even
     * before a playlist exists.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleModeSetting());
        updateRepeatIcon(getRepeatModeSetting());
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service builds for that name.
     */
    private boolean isCachedFilePresent(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
            && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * False for a null URI or for the URI that last failed, which makes the details request show
     * basic info without trying the stream again.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Both buttons share the click listener, while back or a touch outside goes to the cancel
     * listener, so callers must clear their pending state in both.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {

        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create().show();
    }

    /**
     * Shows pause only when playback is running and the service holds this playlist; otherwise
     * shows play. For example, if the service is playing another activity's playlist, isPlaying is
     * true but this screen still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean myPlaylistPlaying = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (myPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (myPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    // Service connection
    //
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Stores the service, refreshes the controls, starts blinking if our playlist is paused,
        // reconciles the two playlists, then runs any pending auto-play or post-refresh playback,
        // and finally syncs the mode icons.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the audio service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updatePlayerUi();

            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // Re-associate the activity's playlist with the service's playlist,
            // or hand the activity's playlist to the service if it has none.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this activity's playlist without starting
                // playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist; // re-associate
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play runs only when the service is stopped, or paused on a different
                // playlist (&& binds tighter than ||). A service paused on this same playlist is
                // left alone, yet the request is still consumed.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrackAt(0); // start playing after refresh
                    refreshPending = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it selects the cache file, loads the saved state
     * for this screen and starts a CacheSyncTask to reconcile cache records with disk and
     * playback; onStop cancels that task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the cache service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfAvailable("Audio538694_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio538694.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            playlistState = null;
        }
    };

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AdManager.load();
    }

    /**
     * Routes each control by view id; every action that needs the service does nothing while it is
     * unbound.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Hands this playlist to the service and asks it to play the playlist's current index, or
        // 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.norterio.mckekeleutozen.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.norterio.mckekeleutozen.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventAction();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            // NOTE: do not immediately update the pause button,
            // since the toggle has to be done by the service.

            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this playlist, the service moves to the previous track;
            // otherwise only the local cursor moves and the list redraws its highlight, without
            // starting playback.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        // update item highlight
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            // Same split as previous: the service advances when it owns this playlist, otherwise
            // only the local cursor advances with a MANUAL reason.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        // update item highlight
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a click turns it off; SEQUENTIAL
            // switches to SHUFFLE.
            Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

            if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatModeSetting();

            switch (repeatMode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
     * ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry stores the action as its group id and the row as its item id, which
     * onContextItemSelected reads back. The details entry appears only for a real item, and the
     * phone-ringtone entry only on phone-capable devices.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(CONTEXT_MENU_DETAILS, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && isPhoneCapable()) {
            menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(CONTEXT_MENU_SHARE_ITEM, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The row comes from the item id and the action from the group id; an item id of -1 and
     * unknown groups go to the base class. Cases that finish their work return true early, and the
     * others fall through to the final return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;

        switch (item.getGroupId()) {
            // Each sound type first needs the write-settings grant, then the storage permission,
            // and only then setRingtone runs.
            case CONTEXT_MENU_RINGTONE:

                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                    }
                }
                break;

            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;

            case CONTEXT_MENU_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_SET_ALARM_SOUND, position);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
                    }
                }
                break;

            // Shares the formatted label as plain text through the system chooser; with an empty
            // label it falls back to the listening-to text with the app name.
            case CONTEXT_MENU_SHARE_ITEM:
                if (shareMenuEnabled) {
                    String message = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            message = formatTrackLabel(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getName(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            int id = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, id, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Playlist is null
                        int id = R.string.error_no_playlist;
                        Toast.makeText(this, id, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Only records the item and opens the progress dialog; onPrepareDialog for
            // DIALOG_PROGRESS starts the actual metadata fetch.
            case CONTEXT_MENU_DETAILS:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;

            // Builds a PLAY intent for AudioService aimed at this row and playlist, wraps it in a
            // PendingIntent, and gives it to the cache service's download call with autoplay set.
            // The service thus starts playback when the download ends, even if this activity is
            // gone.
            case 11: // download and play when ready
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code, since PendingIntents that
                        // differ only in extras would otherwise match and overwrite one another.
                        int requestCode = RequestCodes.next();

                        // notification targets service, not audio activity
                        Playlist queue = playlist;
                        String title = audioItem.title;

                        intent = new Intent("com.norterio.mckekeleutozen.audio.action.PLAY",
                            null, this, AudioService.class);

                        intent.putExtra("com.norterio.mckekeleutozen.extra.TRACK_INDEX", position);
                        intent.putExtra("com.norterio.mckekeleutozen.extra.PLAYER_TYPE", 0);

                        if (queue != null) {
                            intent.putExtra("com.norterio.mckekeleutozen.extra.PLAYLIST_ID", queue.id);
                        }
                        intent.putExtra("com.norterio.mckekeleutozen.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio538694_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.norterio.mckekeleutozen.extra.TITLE", title);
                        }

                        // The nested PendingIntent lets the service reload the saved playlist file
                        // when it receives the play request.
                        Intent loadIntent = Audio538694_PlaylistManager.createLoadIntent(this, "Audio538694_playlist.json");
                        intent.putExtra("com.norterio.mckekeleutozen.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri,
                                    false, true, autoPlayIntent);
                            }
                            else {
                                intent = new Intent("com.norterio.mckekeleutozen.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.norterio.mckekeleutozen.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.norterio.mckekeleutozen.extra.AUTOPLAY", true);
                                intent.putExtra("com.norterio.mckekeleutozen.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }

                            getEventAction();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            // Queues the download without any play request; live streams and uncacheable items
            // fall through to the final return true with nothing done.
            case 12: // download without playing
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                        else {
                            intent = new Intent("com.norterio.mckekeleutozen.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.norterio.mckekeleutozen.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.norterio.mckekeleutozen.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            // Cancelling needs the bound cache service; with it unbound the case does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                playTrackAt(position);

                getEventAction();
                getActivityTitleForAnalytics();
                break;

            // Pauses only when the service holds this playlist and the row is its current track;
            // any other row is ignored.
            case 16:
                if (audioService != null && playlist != null)
                {
                    boolean selectedPlaying = playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                    if (selectedPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent intent2 = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(intent2);
                        return true;
                    }
                }
                break;

            // Same guard as pause, then stops the service.
            case 17:
                if (audioService != null && playlist != null)
                {
                    boolean selectedPlaying = playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                    if (selectedPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent intent2 = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(intent2);
                        return true;
                    }
                }
                break;

            // Resets the stored progress of the row to 0; when the row is the one playing it also
            // seeks the service to 0. The list redraws so the row's progress display updates.
            case 18: {
                boolean selected = false;

                if (audioService != null && playlist != null)
                {
                    boolean selectedPlaying = playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                    if (selectedPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(position), 0);
                        }
                        selected = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(position), 0);
                        selected = true;
                    }

                    if (selected) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            // Deletes the cached file for the row, through the bound service or by sending a
            // DELETE intent to it.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        }
                        else {
                            intent = new Intent("com.norterio.mckekeleutozen.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.norterio.mckekeleutozen.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the "listening to" text for one item. For example, title "Song", album "A", artist
     * "B" and an empty year give "Song (A, B)", and a remote item appends a space and its URI. An
     * item without a title uses its URI alone, and a null item leaves the inner label empty.
     */
    private String formatTrackLabel(AudioItem audioItem) {

        String label = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title == null || title.length() <= 0) {
                title = audioItem.uri;
                if (title != null && title.length() > 0) {
                    label = audioItem.uri;
                }
            }
            else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    label = title + " (";

                    if (hasAlbum) {
                        label += album;

                        if (hasArtist) {
                            label += ", " + artist;
                        }
                        if (hasYear) {
                            label += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        label += artist;
                        if (hasYear) {
                            label += ", " + year;
                        }
                    }
                    else {
                        label += year;
                    }

                    label += ")";
                }
                else {
                    label = title;
                }

                if (audioItem.isRemote()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, label);
    }

    /**
     * Fills the details fields for a stream; metadata is compared by reference with
     * TrackMetadata.empty(), so only a real load result produces the summary. With a song title,
     * the dialog title becomes the item title, a blank line, then the song title; the summary
     * lists online state, current and unique listeners, peak, maximum and bitrate on separate
     * lines.
     */
    private void applyShoutcastInfo(AudioItem item, TrackMetadata metadata) {
        String summary;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                : item.title;
            summary = new StringBuilder()
                .append(getString(metadata.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            summary = "";
        }
        trackInfoShoutcast = summary;
        // Artist, album and year are cleared so values from a previously viewed file track do not
        // show up in this dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Receives stream metadata from the load task and posts the dialog swap to the main thread: it
     * removes the progress dialog, fills the fields and shows the details dialog with scrolling
     * reset to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    applyShoutcastInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TYPE_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Hand the loaded playlist to the service, keeping the service's current track.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int currentPos = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when its item at that index is the
                    // item the service reports as current; otherwise the current item is searched
                    // for in the new playlist.
                    if (currentPos == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(currentPos), audioService.getCurrentItem())) {
                        // Use the service's current track
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentPos = newPlaylist.indexOf(item);
                            if (currentPos == -1) {
                                currentPos = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else { // no track
                            currentPos = -1;
                        }
                    }

                    // An index of -1 (track not found or no track) leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentPos)) {
                        newPlaylist.setCurrentIndex(currentPos);
                    }
                }

                // copy state from service's playlist,
                // so that activity can display it
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty text; the toast is created once and then only its text changes.
     */
    private void showToast(String text) {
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

    /**
     * SEQUENTIAL draws the icon with activeColor and SHUFFLE with defaultColor; any other mode
     * sets activeColor and returns before the shared filter line.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {

            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:

                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeColor;
                    break;
                case SHUFFLE:

                    color = defaultColor;
                    break;
                default:

                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, refreshes the icon, stores
     * the mode under PLAYLIST_MODE in the app preferences, and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {

            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                servicePlaylist.shuffleMode = mode;

                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    if (playlist != null) {

                        // When the service's playlist already has the same order (for example, it
                        // is the same instance shuffled just above), it is not shuffled a second
                        // time, so both keep one order.
                        if (!servicePlaylist.hasSameOrder(playlist)) {

                            servicePlaylist.shuffle();
                        }
                    }
                    else {
                        // create a new list of indices
                        servicePlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF draws the plain repeat icon in activeColor, ONE_TRACK the repeat-one icon in
     * defaultColor and ALL_TRACKS the plain icon in defaultColor; the final setColorFilter
     * replaces the primary-color filter set in the ALL_TRACKS case.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {

            int color;

            switch (repeatMode) {
                case ALL_TRACKS:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = defaultColor;
                    break;
                case ONE_TRACK:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = defaultColor;
                    break;
                case OFF:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Pushes the mode to the service and the playlist, updates the icon, stores it under
     * REPEAT_MODE and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets up the share and refresh actions from the flags, then defers to the base class's
     * three-argument menu hook.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    // Set an icon in the ActionBar
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item only exists once the menu is inflated,
        // so start any pending progress display here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored settings each time the
     * menu opens; a repeat mode with no case keeps repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu submenu = mi.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                mi = submenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu submenu = mi.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                mi = submenu.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for items handled here and otherwise returns the base class's answer. The
     * shuffle entries leave handled false, so after changing the mode they are also passed to the
     * base class; the repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            // Prefers the service's now-playing text when its player is prepared, ignoring the
            // no-track placeholder, and appends the URI of a remote current item. Without a
            // prepared service it uses the playlist's current item, and with nothing at all the
            // app-name fallback.
            case R.id.share: {
                String shareText = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = formatTrackLabel(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
            }
            break;

            // Saves the list position and playback state before the manager rebuilds the playlist.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventAction();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }

        return true;
    }

    /**
     * The callback carries only the request code, so the row comes from pendingTrackIndex; an
     * empty grantResults array means the dialog was dismissed. The pending pair is cleared on
     * every path, including codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return from the write-settings screen, a grant resumes the storage-permission step with
     * the saved type and row.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    // The next ringtone selection will prompt again
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * App-wide store for the repeat and shuffle modes; the list position and playback state go to
     * getPreferences, a separate per-activity store.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.norterio.mckekeleutozen.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * Defaults to OFF when nothing is stored; valueOf throws IllegalArgumentException if the
     * stored name matches no constant. The playlist or service fallback is reached only when
     * getAppPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {

        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String name = preferences.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        if (repeatMode == null) {
            // Preference not available.
            // Fall back to the playlist's or the audio service's mode.
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }

            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same lookup as the repeat setting, under the PLAYLIST_MODE key with SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {

        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String name = preferences.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        if (shuffleMode == null) {
            // Preference not available.
            // Fall back to the playlist's or the audio service's mode.
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Inflates the controls, wires the buttons, sets up the list, restores saved state, and then
     * either asks the playlist manager to load, builds the playlist directly, or waits for a
     * running manager. Ads, display rotation and colors are set up last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title to the activity title.
        setToolbarTitle(R.string.Audio538694_activity_title);

        // Inflates the music controls into the stub's place; View.NO_ID keeps the ids defined in
        // the inflated layout. The stub is hidden if nothing was inflated.
        final ViewStub topStub = (ViewStub) findViewById(R.id.music_controls);
        if (topStub != null) {
            topStub.setLayoutResource(R.layout.music_controls);
            topStub.setInflatedId(View.NO_ID);
            if (topStub.inflate() == null) {
                topStub.setVisibility(View.GONE);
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

        ImageButton button;

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Initialize linear layout
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getNameResId(this);
        }

        // True when the track info was showing or being fetched
        boolean restoring;

        // restoring is true when the details dialog was open or its data was still being fetched,
        // which makes the playlist load below use a max age of 0.
        if (savedInstanceState != null) {
            restoring = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = restoring;

            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);

            pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                restoring = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStarted = savedInstanceState.getBoolean(PROGRESS_STARTED);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        else {
            restoring = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A positive row here makes the first service connection or refreshAdapter start
            // playing that row.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION_SEEKBAR, false);
        }

        // cancel any pending refresh while we
        // are initializing for this display
        refreshPending = false;

        // if the playlist manager is not running then
        // either load or build the current playlist
        if (!Audio538694_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio538694_track_types, R.array.Audio538694_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; that age is passed on a fresh start, and 0 when
                // restoring or showing the details dialog.
                long ageMilliseconds = (!showingTrackInfo && !restoring) ? 86400000L : 0L;
                intent = new Intent("com.norterio.mckekeleutozen.Audio538694.PlaylistManager.action.LOAD",
                    null, this, Audio538694_PlaylistManager.class);

                intent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME",
                    "Audio538694_playlist.json");
                intent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    ageMilliseconds);
                startService(intent);
            }
            else { // just build the playlist
                // Builds from four parallel resource arrays (files, titles, descriptions, types)
                // and tags the playlist with this class's name as its id, the id that identifies
                // it to the service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio538694/playlist_980010_245788_538694";
                Playlist.PlaylistExpander builder = expander.addTracks(
                    this,
                    R.array.Audio538694_track_files,
                    R.array.Audio538694_track_titles,
                    R.array.Audio538694_track_descriptions,
                    R.array.Audio538694_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleModeSetting();
                builder.repeatMode = getRepeatModeSetting();
                builder.id = getClass().getName();

                playlist = builder.build();
                refreshAdapter();
            }
        }
        else { // playlist manager running
            // While the manager is busy, only a fresh start recomputes the expandable flag, since
            // a restore already brought it back from the Bundle; a running expansion shows the
            // refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio538694_track_types, R.array.Audio538694_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio538694_PlaylistManager.isExpanding(this)) { // playlist is busy

                startRefreshProgress();
            }
        }

        // Makes the volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.load();

        // Records the rotation at creation time.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    /**
     * Built once per id by the dialog manager; the track-info view is kept in a field so
     * onPrepareDialog and onSaveInstanceState can reach its children.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TYPE_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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

            // Cancelling the progress dialog aborts the running metadata task; with no task
            // running the dialog is simply dismissed.
            case DIALOG_PROGRESS: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Called before every showing. For the details dialog it fills each section and hides the
     * heading, divider and text of any empty one; for the progress dialog it starts the metadata
     * fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TYPE_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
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

                        // restore the previous scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
        }
        else if (id == DIALOG_PROGRESS) {
            // Chooses the fetch: a live stream loads stream metadata unless its URL failed last
            // time, an asset item reads tags from the asset file, and anything else reads tags
            // from its URI. Each path keeps the running task in pendingTask so it can be
            // cancelled.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        MetadataLoadTask.AudioListener metadataListener = new MetadataLoadTask.AudioListener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                            // Records the URL only for codes -1 and -3; other error codes leave
                            // the progress dialog up, and the user dismisses it by cancelling.
                            @Override public void onError(String url, int code) { if (code == -1 || code == -3) lastBadHtml = url; }
                        };
                        MetadataLoadTask metadataTask = new MetadataLoadTask(metadataListener);
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                this.pendingTrackInfoItem = item;
                InfoCallback tagListener = new InfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A null info yields null fields, so the dialog falls back to the item's
                        // own title and hides the empty sections.
                        final String title = info != null ? info.title : null, album = info != null ? info.album : null,
                                artist = info != null ? info.artist : null, year = info != null ? info.year : null;
                        pendingTask = null;
                        pendingTrackInfoItem = null;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TYPE_TRACK_INFO);
                            }
                        });
                    }
                };

                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(tagListener);
                    pendingTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // For example, folder "Audio538694/playlist_980010_245788_538694" and URI
                        // "a.mp3" give "Audio538694/playlist_980010_245788_538694/a.mp3"; a null
                        // or empty folder leaves the URI as is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        this.pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // show the basic info of the track
                                    removeDialog(DIALOG_PROGRESS);
                                    applyShoutcastInfo(item, TrackMetadata.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TYPE_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }

                FileMetadataTask tagTask = new FileMetadataTask(tagListener);
                pendingTask = tagTask;
                tagTask.execute(new String[] { item.uri });
                return;
            }

            // With no item to fetch, for example after a restore that saved none, the progress
            // dialog is removed again.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {

        return activityHelper.matchesTheme(this, "material");
    }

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
     * A real swatch color (not -1) paints the controls bar; the status-bar color then recolors the
     * buttons, or -1 falls back to theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int mainColor, int statusBarColor) {
        if (mainColor != -1) {
            toolbarColor = mainColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(statusBarColor);
    }

    /**
     * defaultColor becomes the given color, or the theme's primary text color when -1 is passed
     * and the theme attribute resolves; activeColor is then derived from the theme's inactive
     * color. Play, pause, previous, next and the time labels use defaultColor, and the shuffle and
     * repeat icons use activeColor.
     */
    private void applyToolbarColors(int customBarColor) {

        if (customBarColor == -1) {
            // use the default theme color for the play buttons
            int id = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                customBarColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.loadTheme(this, id));
                defaultColor = customBarColor;
            }
        } else {
            defaultColor = customBarColor;
        }
        activeColor = defaultColor;

        int id = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            activeColor = ThemeUtils.getInactiveColor(ThemeUtils.loadTheme(this, id), defaultColor);
        }

        ImageView imageView;
        TextView textView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultColor);
        }
    }

    /**
     * Binds both services, registers the three local receivers and refreshes the controls; onStop
     * undoes each, so every start builds them again.
     */
    @Override
    protected void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Re-bind to the service to get any pending updates
        // to the Play/Pause button and seekbar.
        if (!serviceBound && !serviceBinding) {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind twice.
            serviceBinding = true;

            Intent intent = new Intent("com.norterio.mckekeleutozen.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.norterio.mckekeleutozen.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = bindService(new Intent("com.norterio.mckekeleutozen.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // NOTE: the broadcast receivers are re-created each time
        // this activity is re-started, since onStop() removes them.
        if (audioServiceReceiver == null) {
            // Playback broadcasts from AudioService, handled by AudioServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("com.norterio.mckekeleutozen.broadcast.STATE_CHANGED");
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
            IntentFilter intentFilter = new IntentFilter("com.norterio.mckekeleutozen.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.norterio.mckekeleutozen.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Playlist-manager results for this screen, handled by PlaylistManagerReceiver.
            IntentFilter intentFilter = new IntentFilter(
                "com.norterio.mckekeleutozen.Audio538694.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                "com.norterio.mckekeleutozen.Audio538694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                "com.norterio.mckekeleutozen.Audio538694.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                "com.norterio.mckekeleutozen.Audio538694.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                "com.norterio.mckekeleutozen.Audio538694.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Update the UI right away.
        // No need to wait for the service binding to finish.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services, unregisters the receivers and drops cached views so they are looked
     * up again after restart.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (playlistExpandable && !Audio538694_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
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

        stopRefreshProgress();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Persists the list position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {

        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * The scroll offset is read from the live dialog only while it shows; otherwise the key is not
     * written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(PROGRESS_STARTED, progressStarted);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Cancels any metadata fetch so its callback does not show dialogs for a destroyed activity;
     * the service itself is left running.
     */
    @Override
    protected void onDestroy() {

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackInfoItem = null;

        // the service may outlive the activity
        audioService = null;

        super.onDestroy();
    }

    /**
     * progressStarted is true only when the menu item was missing, which tells onCreateOptionsMenu
     * to start the progress once the item exists.
     */
    void startRefreshProgress() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            // Try again in onCreateOptionsMenu because the refresh item
            // might still be unavailable.
        }
        progressStarted = (refreshMenuItem == null);
    }

    private void stopRefreshProgress() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStarted = false;
    }

    /**
     * Moves the seekbar once a second while the service plays, by posting itself again after 1000
     * ms; it stops once playback stops, the service is gone or the seekbar is null.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {

            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));

                } else {
                    // The position is -1 here, so the bar gets -1 while the label shows "0:00".
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Keep updating the progress only while playing.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    // Update the UI after attaching to the service
    // or when the playback state changes.
    //
    private void updatePlayerUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                // update item highlight
                adapter.notifyDataSetChanged();
            }

            return;
        }

        // Allow dragging the thumb to change the seek position.
        seekBar.setEnabled(true);

        boolean isMediaPlayerInitialized = audioService.isPrepared();

        if (isMediaPlayerInitialized) {
            int duration = audioService.getDuration();
            seekBar.setMax(duration);

            // Do this only if the title has not been set.
            boolean unInitialized = (trackTitleView == null || statusText == null);
            boolean noTrack = (!unInitialized && statusText.equals(getString(R.string.no_track)));

            if (unInitialized || noTrack) {
                String title = audioService.getNowPlayingText();
                setTrackTitle(title);
            }

            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTime(TimeFormatter.format(duration));
            } else {
                setTotalTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // Let the user drag the progress indicator.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    // Only seek the service if it is playing this playlist.
                    if (isCurrentPlaylistPlaying()) {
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

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Applies playlist-manager results. A load or expansion replaces the playlist with the
     * manager's copy, keeps the stored repeat and shuffle settings and hands it to the service; a
     * failed load starts an expansion; an expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.norterio.mckekeleutozen.Audio538694.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The updated playlist must respect the settings of the previous one.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode currentRepeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode currentShuffleMode = getShuffleModeSetting();

                Playlist last = Audio538694_PlaylistManager.getCurrentPlaylist();
                if (last != null) {
                    playlist = last;

                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshAdapter();

                    updateModeIcons();

                    // Writes the freshly loaded playlist back to its file through the manager.
                    savePlaylistToFile();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isCurrentPlaylistPlaying()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.norterio.mckekeleutozen.Audio538694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the manager is asked to build it from the
                // resources.
                expandPlaylist();
            } else if ("com.norterio.mckekeleutozen.Audio538694.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The updated playlist must respect the settings of the previous one.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode currentRepeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode currentShuffleMode = getShuffleModeSetting();

                Playlist last = Audio538694_PlaylistManager.getCurrentPlaylist();
                if (last != null) {
                    playlist = last;

                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshAdapter();

                    updateModeIcons();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();
            }
            else if ("com.norterio.mckekeleutozen.Audio538694.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.norterio.mckekeleutozen.Audio538694.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stat = intent.getStringExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.STATUS");
                if (stat != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stat);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts; neither
     * branch changes any state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.norterio.mckekeleutozen.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.norterio.mckekeleutozen.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors playback broadcasts in the controls, but only while the service holds this playlist;
     * broadcasts about another playlist are dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.norterio.mckekeleutozen.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.norterio.mckekeleutozen.extra.STATE");
                intent.getIntExtra("com.norterio.mckekeleutozen.extra.PLAYER_TYPE", 0);

                // Preparing shows the new title with pause visible and zeroes the time; Stopped
                // resets progress and clears the title; Playing refreshes the whole UI; Paused
                // shows play and starts the blinking time. valueOf throws if the extra is missing
                // or names no state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The no-track placeholder is kept; any other title is blanked when
                        // playback stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // update item highlight
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.norterio.mckekeleutozen.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.norterio.mckekeleutozen.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }

            // Empty text becomes the no-track placeholder; non-empty text is blanked while the
            // service is stopped and a real title shows, matching how Stopped clears the title.
            if ("com.norterio.mckekeleutozen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.norterio.mckekeleutozen.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }

            // Only ERROR broadcasts reach the title update; TRACK_CHANGED passes through without
            // any change.
            if (!"com.norterio.mckekeleutozen.broadcast.TRACK_CHANGED".equals(action)
                && "com.norterio.mckekeleutozen.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.norterio.mckekeleutozen.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's record of each playlist item with what is on disk and with
     * the current playback state, off the main thread. The activity field must be set before
     * execute, as cacheConnection does; the list redraws only if some record changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio538694 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean updated = false;

            // Snapshots the playlist and service once, so later changes to the activity's fields
            // do not affect this pass.
            final Playlist playlist = activity.playlist;
            final AudioService service = activity.audioService;

            if (playlist != null && activity.audioCacheService != null) {

                boolean useCache = CacheSettings.isCacheEnabled();
                boolean queueAudio = CacheSettings.isPrefetchEnabled();

                if (service != null) {

                    boolean playPlaylist = playlist.isSameAs(service.getPlaylist());
                    AudioItem currentItem;
                    if (playPlaylist) {
                        currentItem = service.getCurrentItem();
                    }
                    else { // no track
                        // An empty item matches no row, so every row is treated as not playing.
                        currentItem = AudioItem.empty();
                    }

                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {

                            String uri = item.uri;
                            boolean sameTrack = item.sameTrack(currentItem);

                            if (activity.audioCacheService.isAvailable(uri)) {

                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {

                                    // A record marked cached is cleared when caching is off or its
                                    // file is gone.
                                    if (!(useCache && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        updated = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // A finished download becomes cached when its file exists and
                                    // caching is on; otherwise its state returns to NONE.
                                    if (useCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With prefetch on, queued items are handed to the download queue
                                // again; a stale PLAYING or STREAMING state on a row that is not
                                // the current track becomes STOPPED.
                                if (queueAudio && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playPlaylist || !sameTrack)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current track's record gets STREAMING, PLAYING or PAUSED from
                            // the service; a stopped service leaves the record as it is.
                            if (playPlaylist && sameTrack) {
                                CacheItem.CacheState state;
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!service.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setStatus(uri, state);
                                updated = true;
                            }
                        }
                    }
                }
                else {
                    // With no service, only the cached and downloaded flags are reconciled and
                    // play states are left untouched.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {

                            String uri = item.uri;

                            if (activity.audioCacheService.isAvailable(uri)) {

                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {

                                    if (useCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(uri, false);

                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (useCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                updated = true;
                            }
                        }
                    }
                }

            }
            else if (playlist != null) {

                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return new Boolean(updated);
        }

        /**
         * Redraws the list only when some record changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {

            Boolean updated = (Boolean)result;

            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) { // update item highlight
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) and, with a playlist, its
     * playback state name and current index in the per-activity preferences; refreshAdapter reads
     * listIndex back.
     */
    void savePlaybackState() {

        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {

                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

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
     * The playlist is placed in the manager's static slot before the SAVE intent starts, since the
     * manager reads what to save from there.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.norterio.mckekeleutozen.Audio538694.PlaylistManager.action.SAVE",
            null, this, Audio538694_PlaylistManager.class);
        intent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME", "Audio538694_playlist.json");

        Audio538694_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Start playing a track. Called when an item in the
    // adapter is clicked or from the context menu.
    //
    private void playTrackAt(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }

        // make sure the track is valid
        if (audioItem != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            intent.putExtra("com.norterio.mckekeleutozen.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;

            if (!serviceBound) { // bind to the audio service
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlayerUi();
        }
    }

    // Give the adapter the current playlist and
    // start any pending auto-play or post-refresh playback.
    //
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio538694));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore the list position
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {

            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else if (refreshPending) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

            // Playback after a refresh starts at row 0 only when it would not interrupt this
            // playlist's own paused session.
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                playTrackAt(0); // start playing after refresh
            }
        }
        else {
            return;
        }

        // Reached from both branches, so a consumed auto-play also cancels a pending refresh play.
        refreshPending = false;
    }

    /**
     * Refresh the playlist in the background playlist manager
     * and show the refresh progress until it finishes.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.norterio.mckekeleutozen.Audio538694.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio538694_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio538694/playlist_980010_245788_538694";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleModeSetting();
        builder.repeatMode = getRepeatModeSetting();
        builder.id = getClass().getName();

        // The manager gets a freshly built playlist with the current settings and this class's id
        // before the EXPAND intent, which also carries the resource array ids to expand from.
        Audio538694_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio538694_track_files);
        intent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio538694_track_titles);
        intent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio538694_track_descriptions);
        intent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio538694_track_types);

        intent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.FILENAME", "Audio538694_playlist.json");
        // The manager saves the expanded playlist to the same file that the LOAD request in
        // onCreate reads.
        intent.putExtra("com.norterio.mckekeleutozen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Keep the progress display going
        // through any orientation changes, etc.
        startRefreshProgress();
    }
}
