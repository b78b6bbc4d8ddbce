/*
 * Commands reach the player as start intents handled on the main thread. A PLAY for a playlist
 * other than the held one is parked in pendingPlaylistId until a manager's static hook posts its
 * result back to the main looper. Each track goes through start, which releases the old
 * MediaPlayer, moves the playlist's current index and prepares a new player asynchronously;
 * onPrepared starts it and onCompletion asks the playlist for the next index. Every state change
 * goes through setState, which copies the state into the playlist, keeps or drops the foreground
 * notification and broadcasts it.
 */
package com.norterio.mckekeleutozen;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The player the screens bind to (for the object) and start (for commands): it plays the held
 * playlist with a MediaPlayer, advances by the playlist's repeat and shuffle rules, reports by
 * local broadcasts and runs in the foreground with a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from start until onPrepared; isPrepared counts only Playing and Paused, so
     * seeking, position and duration do nothing or give -1 meanwhile.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.norterio.mckekeleutozen.";
    private static final String CHANNEL_ID = "audio_player";
    /**
     * Every startForeground call uses this one id, so each state change replaces the notification
     * rather than adding one.
     */
    private static final int NOTIFICATION_ID = 0x41500001;

    /** The running instance, for the playlist managers' hooks. */
    private static volatile AudioService instance;

    /** The index the service starts the playlist at when it auto-starts. */
    public int startIndex;

    private Playlist playlist;
    private boolean autoStart;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Taken from the last PLAY intent; notification() derives from it the screen the notification
     * opens.
     */
    private String managerPrefix;
    /**
     * Set when a PLAY names a playlist that is not held; cleared when that playlist loads (and
     * plays), when it is expanded instead, or when the load intent is cancelled.
     */
    private String pendingPlaylistId;
    private int pendingIndex;

    /** A playlist file was loaded (worker thread): a pending autoplay request for it plays now. */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // Read once, so the posted runnable works on the service that was running when the hook
        // was called.
        final AudioService service = instance;
        if (service == null || playlist == null) {
            return;
        }
        // The hook runs on a worker thread, but pendingPlaylistId, the playlist and the player are
        // used on the main thread, so the work is posted there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A loaded playlist that is not the awaited one is ignored, and the wait goes on.
                if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(playlist);
                    // pendingIndex goes through play's fallback, so an index of -1 starts the
                    // playlist's current track, else the first.
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    /** A playlist was rebuilt from resources (worker thread): a pending autoplay request for it ends. */
    public static void onPlaylistExpanded(final Playlist playlist) {
        final AudioService service = instance;
        if (service == null || playlist == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // An expanded playlist ends the wait without playing anything.
                if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Notification channels exist from API 26 on; the foreground notification needs this one
        // there.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action matches none of the branches below, because equals is called on
        // the action strings.
        String action = intent == null ? null : intent.getAction();
        if (getPlayAction().equals(action)) {
            managerPrefix = intent.getStringExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX");
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            String id = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            // The manager is asked only when both an id and a load intent arrive and the held
            // playlist differs: holding "a", a PLAY for "b" waits for "b" to load, while a PLAY
            // for "a" plays at once.
            if (id != null && loadIntent != null && (playlist == null || !id.equals(playlist.id))) {
                // the track is of another playlist: have its manager load it, play it once loaded
                pendingPlaylistId = id;
                pendingIndex = index;
                try {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e) {
                    // A cancelled intent means no load will follow, so the wait is dropped and
                    // nothing plays.
                    pendingPlaylistId = null;
                }
            }
            else {
                play(index);
            }
        }
        else if (getPauseAction().equals(action)) {
            // PAUSE toggles between Playing and Paused; while Preparing or Stopped it does
            // nothing.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
            else if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
        }
        else if (getStopAction().equals(action)) {
            stop();
        }
        else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                start(playlist.previous());
            }
        }
        else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                start(playlist.advance(Playlist.AdvanceReason.MANUAL));
            }
        }
        // After the process is killed the service is not restarted; screens start it again with a
        // new command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        // Cleared only if no newer instance has taken the slot since.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // With autoStart on, handing over a playlist starts it at once at startIndex.
        if (autoStart && playlist != null) {
            play(startIndex);
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getState() {
        return state;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public void seekTo(int positionMs) {
        if (isPrepared()) {
            player.seekTo(positionMs);
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", positionMs));
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.type.isLiveStream();
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        // A live stream has no fixed length, so its duration is -1 like an unprepared player's.
        return isPrepared() && !isStreaming() ? player.getDuration() : -1;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A negative index from the playlist means no next track, and playback stops.
        int index = playlist == null ? -1 : playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
        if (index >= 0) {
            start(index);
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so the MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    /** PLAY: resumes the paused track at index, else starts the track at index (-1 or invalid: the current one, else the first). */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // An index of -1 with current index 3 plays track 3; with no valid current index it
            // plays track 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // The same track already prepared is resumed if paused and left alone if playing, instead
        // of being restarted from the beginning.
        if (isPrepared() && playlist.getItem(index).sameTrack(currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        start(index);
    }

    private void start(int index) {
        // The old player is released first, so its listeners cannot fire for the new track.
        release();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        setNowPlayingText(currentItem.title == null || currentItem.title.isEmpty() ? currentItem.uri : currentItem.title);
        setState(PlaybackState.Preparing);
        // Screens get TRACK_CHANGED after the state is Preparing and the text is set, so they read
        // the new track's values.
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Folder "songs" and uri "a.mp3" open the asset "songs/a.mp3"; with no folder the
                // uri is the asset path.
                AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.isEmpty() ? currentItem.uri : folder + "/" + currentItem.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The MediaPlayer has taken the descriptor in setDataSource, so the asset file can
                // be closed here.
                afd.close();
            }
            else {
                player.setDataSource(currentItem.uri);
            }
            // Preparation runs asynchronously; onPrepared starts playback, and onError reports a
            // failure.
            player.prepareAsync();
        }
        catch (Exception e) {
            fail();
        }
    }

    private void stop() {
        release();
        currentItem = null;
        setNowPlayingText("");
        setState(PlaybackState.Stopped);
        // Stopping also ends the service; a later command starts it again.
        stopSelf();
    }

    /** The track can't be played: stop, then tell the screens why. */
    private void fail() {
        // Saved before stop clears it, so the error message names the track that failed.
        String text = nowPlayingText;
        stop();
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, text)));
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text));
    }

    private void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        if (state == PlaybackState.Stopped) {
            // Leaving the foreground with true also removes the notification.
            stopForeground(true);
        }
        else {
            // Rebuilt on each state change so the notification shows the current now-playing text.
            startForeground(NOTIFICATION_ID, notification());
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", state.name())
            .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    private android.app.Notification notification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_audio)
            .setContentTitle(nowPlayingText)
            .setContentText(getString(R.string.app_name));
        if (managerPrefix != null) {
            // the screen of the playlist manager that asked for this playlist
            Intent screen = new Intent().setClassName(this, managerPrefix.replace(".PlaylistManager.", ""))
                .putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void broadcast(Intent intent) {
        // The default category is added to every broadcast this service sends.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
