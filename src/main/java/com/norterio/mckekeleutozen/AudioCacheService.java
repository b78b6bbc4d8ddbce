/*
 * Keeps one map of audio cache entries per named cache file, keyed by source URI, and runs the
 * work on it by starting helper services: FileDownloader fetches audio, AudioCacheSaver and
 * AudioCacheLoader write and read a map under a file name, and AudioCacheUpdater records a
 * download in a cache file that is no longer current. Each helper reports back through local
 * broadcasts, which four inner receivers registered in onCreate turn into map updates and this
 * service's own broadcasts. A static registry maps file names to maps; startSave publishes the map
 * there before starting the saver, which gets only the name. savingFile and loadingFile drop
 * repeat requests while a save or load runs. pendingDownloads and activeDownloads keep the
 * download notification in the foreground until the last download ends. Status changes stamp
 * lastChangeTime and finished saves stamp lastSaveTime, and hasChanged compares the two to decide
 * whether saveIfChanged writes anything.
 */
package com.norterio.mckekeleutozen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder around this instance and call the AudioCacheApi methods
 * directly; started intents reach the same methods through onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Actions read by onStartCommand; ACTION_START and ACTION_SET_ITEM lead to no work there.
     */
    public static final String ACTION_START = "com.norterio.mckekeleutozen.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.norterio.mckekeleutozen.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.norterio.mckekeleutozen.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.norterio.mckekeleutozen.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.norterio.mckekeleutozen.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.norterio.mckekeleutozen.AudioCache.action.DELETE";
    /**
     * Results sent through LocalBroadcastManager, so only receivers registered in this process get
     * them.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.norterio.mckekeleutozen.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_SAVED = "com.norterio.mckekeleutozen.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.norterio.mckekeleutozen.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.norterio.mckekeleutozen.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_LOADED = "com.norterio.mckekeleutozen.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.norterio.mckekeleutozen.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADING = "com.norterio.mckekeleutozen.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.norterio.mckekeleutozen.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.norterio.mckekeleutozen.AudioCache.broadcast.DELETED";
    /**
     * Extra keys used both in the intents this service sends to helpers and in the broadcasts it
     * reads back from them.
     */
    public static final String EXTRA_FILENAME = "com.norterio.mckekeleutozen.extra.FILENAME";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.norterio.mckekeleutozen.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_FROM_URI = "com.norterio.mckekeleutozen.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.norterio.mckekeleutozen.extra.TO_PATH";
    public static final String EXTRA_FILE = "com.norterio.mckekeleutozen.extra.FILE";
    public static final String EXTRA_KEY = "com.norterio.mckekeleutozen.extra.KEY";
    public static final String EXTRA_PATH = "com.norterio.mckekeleutozen.extra.PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.norterio.mckekeleutozen.extra.ERROR_MESSAGE";
    public static final String EXTRA_TOTAL_BYTES = "com.norterio.mckekeleutozen.extra.TOTAL_BYTES";
    public static final String EXTRA_PROGRESS_BYTES = "com.norterio.mckekeleutozen.extra.PROGRESS_BYTES";
    public static final String EXTRA_OVERWRITE = "com.norterio.mckekeleutozen.extra.OVERWRITE";
    public static final String EXTRA_STATUS = "com.norterio.mckekeleutozen.extra.STATUS";
    public static final String EXTRA_MERGE_AND_DELETE = "com.norterio.mckekeleutozen.extra.MERGE_AND_DELETE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.norterio.mckekeleutozen.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_AUTOPLAY = "com.norterio.mckekeleutozen.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.norterio.mckekeleutozen.extra.AUTOPLAY_INTENT";

    /**
     * Id of the channel created in onCreate on API 26 and later and passed to the notification
     * builder.
     */
    private static final String AUDIO_DOWNLOAD_CHANNEL_ID = "audio_cache";

    /**
     * Map of currentFile; switchCache and mergeAndDelete replace it, and onDestroy sets it to
     * null, which is why each API method checks it first.
     */
    AudioCacheMap cacheMap;
    /**
     * Registry from cache file name to map, created on first registerMap; being static it is
     * shared by every instance in the process, and it is concurrent so other threads can read it.
     */
    private static Map<String, AudioCacheMap> maps;
    /**
     * Name of the cache file that cacheMap belongs to; empty until setCurrentFile picks one.
     */
    private String currentFile = "";
    /**
     * hasChanged is true while lastChangeTime is later than lastSaveTime; e.g. a change at 1500
     * after a save that started at 1000 leaves it true.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Time the current save was started; the saver receiver copies it into lastSaveTime, so
     * changes made during the save still count as unsaved.
     */
    private long saveStartTime;
    /**
     * Name of the save in progress, or empty; startSave refuses the same name until the saver
     * receiver clears it.
     */
    private String savingFile;
    /**
     * Name of the load in progress, or empty; loadFile refuses the same name until the loader
     * receiver clears it.
     */
    private String loadingFile;
    /**
     * File to load after the running save ends; the saver receiver loads it on any outcome and
     * empties it.
     */
    private String queuedFile = "";
    /**
     * When non-null, gets every status change after the STATUS_CHANGE broadcast has been sent.
     */
    private StatusListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs handed to the downloader and not yet finished; set to null when it becomes empty, so
     * isPending checks for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of download calls holding the foreground notification; onDownloadFinished counts down
     * and stops the foreground at zero.
     */
    private int activeDownloads;

    LocalBroadcastManager broadcastManager;

    /**
     * Turns the map's removal reports into a DELETED broadcast, or an ERROR broadcast naming the
     * file that could not be deleted.
     */
    private final AudioCacheMap.RemovalListener mapListener = new AudioCacheMap.RemovalListener() {
        @Override
        public final void onRemoved(String path, String filename, boolean success) {
            if(success) {
                AudioCacheService.this.broadcastDeleted(path, filename);
            } else {
                AudioCacheService.this.broadcastErrorFor(path, AudioCacheService.this.getString(R.string.unable_to_delete_file, filename));
            }

        }
    };

    /**
     * Every status change stamps lastChangeTime, which makes hasChanged true, then broadcasts the
     * state by its enum name together with the URI.
     */
    private final StatusListener mapStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String path, CacheItem.CacheState state) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent1 = new Intent();
            intent1.setAction(BROADCAST_STATUS_CHANGE);
            intent1.addCategory(Intent.CATEGORY_DEFAULT);
            intent1.putExtra(EXTRA_STATUS, state.name());
            intent1.putExtra(EXTRA_FILE, path);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent1);
            if(AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(path, state);
            }
        }
    };

    /**
     * The map exists from construction so API calls made before onCreate find a map; the status
     * listener is attached only in onCreate.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(mapListener);
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26; low importance with no badge, lights or vibration, and
        // -1, the value of Notification.VISIBILITY_SECRET, keeps it off the lock screen.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(AUDIO_DOWNLOAD_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(-1);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // A null map or the shared EMPTY placeholder is replaced, so status changes are never
        // recorded into the placeholder.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = mapStatusListener;
        // Each receiver is created and registered only while its field is null; onDestroy
        // unregisters it and sets the field back to null.
        if(downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norterio.mckekeleutozen.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.norterio.mckekeleutozen.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.norterio.mckekeleutozen.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.norterio.mckekeleutozen.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.norterio.mckekeleutozen.FileDownloader.broadcast.ERROR");
            // Categories in an intent must all appear in the filter, so CATEGORY_DEFAULT is added
            // to match broadcasts that carry it.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if(saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norterio.mckekeleutozen.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.norterio.mckekeleutozen.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.norterio.mckekeleutozen.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Resetting the name means a stale value cannot block the first startSave.
                savingFile = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norterio.mckekeleutozen.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.norterio.mckekeleutozen.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.norterio.mckekeleutozen.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.norterio.mckekeleutozen.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }
        if(updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norterio.mckekeleutozen.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.norterio.mckekeleutozen.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.norterio.mckekeleutozen.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * A missing or empty file name falls back to currentFile, and all work is started from here,
     * so the return value only controls restarts.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if(!action.equals(ACTION_START)) {
            if(action.equals(ACTION_SAVE_CACHE)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                    file = currentFile;
                }
                // With EXTRA_ONLY_IF_CHANGED set, the save runs only when hasChanged reports
                // unsaved changes; without it, it always runs.
                if(!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) ||
                        hasChanged()) {
                    saveCache(file);
                }
            } else if(action.equals(ACTION_LOAD_CACHE)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                    file = currentFile;
                }
                // loadFile ignores an empty name and a name that is already loading.
                loadFile(file);
            } else if(action.equals(ACTION_SET_ITEM)) {
                //Not handled
            } else if(action.equals(ACTION_DOWNLOAD)) {
                // EXTRA_OVERWRITE becomes the removePartial argument, so true forces a new
                // download even when the file is cached.
                download(intent.getStringExtra(EXTRA_FROM_URI), intent.getBooleanExtra(EXTRA_OVERWRITE, false), intent.getBooleanExtra(EXTRA_AUTOPLAY, false), (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
            } else if(action.equals(ACTION_DELETE)) {
                // The delete key is read from EXTRA_FROM_URI, the same key used for downloads.
                deleteFile(intent.getStringExtra(EXTRA_FROM_URI));
            }
        }
        // START_NOT_STICKY: once killed, the system does not restart the service unless new start
        // intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first so no helper result changes the map during shutdown;
     * saveIfChanged then registers the map in the static registry before the listeners are
     * detached.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if(cacheMap != null) {
            // The map may live on in the registry, so its listeners are detached to stop it
            // calling into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.removalListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * An empty name is ignored and the same name is a no-op. With no current file, the current map
     * is kept, so entries gathered before a file was chosen carry over. Otherwise the current map
     * is registered and saved under its old name before switching without reuse. E.g. from "a" to
     * "b": the map goes into the registry as "a", a save of "a" starts, and switchCache("b",
     * false) adopts the registered "b" map or starts a new one and loads it.
     */
    @Override
    public final void setCurrentFile(String filename) {
        if(filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    //Nothing to do
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                registerMap(currentFile, cacheMap);
                saveCache(currentFile);
            }
            switchCache(filename, false);
        }
    }

    @Override
    public final void setStatus(String path, CacheItem.CacheState status) {
        if(cacheMap != null) {
            cacheMap.setStatus(path, status);
        }
    }

    /**
     * Returns CacheItem.empty() once onDestroy has cleared the map.
     */
    @Override
    public final CacheItem getItem(String forUri) {
        return cacheMap != null ? cacheMap.getItem(forUri) : CacheItem.empty();
    }

    @Override
    public final void updateProgress(String path, int percent) {
        if(cacheMap != null) {
            cacheMap.updateProgress(path, percent);
        }
    }

    @Override
    public final boolean isAvailable(String path) {
        return cacheMap != null && cacheMap.isAvailable(path);
    }

    @Override
    public final boolean isCached(String path) {
        return cacheMap != null && cacheMap.isCached(path);
    }

    /**
     * Returns an empty string once onDestroy has cleared the map.
     */
    @Override
    public final String getFilePath(String path) {
        return cacheMap != null ? cacheMap.getFilePath(path) : "";
    }

    @Override
    public final void setCached(String path, boolean isCached) {
        if(cacheMap != null) {
            cacheMap.setCached(path, isCached);
        }
    }

    /**
     * Returns true when the URI is already pending, the file is already cached, or the download
     * was handed to FileDownloader; returns false for an empty URI, a cleared map or a disabled
     * cache. Each call past the pending check adds one to activeDownloads, and each such path
     * either calls onDownloadFinished at once or leaves the URI pending until a receiver finishes
     * it.
     */
    @Override
    public final boolean download(String fromUri, boolean removePartial, boolean autoPlay, PendingIntent onDownloaded) {
        if(isPending(fromUri)) {
            //Currently downloading, don't add again
            return true;
        }
        // The service enters the foreground before any work; the text stays empty until the first
        // PROGRESS broadcast fills it.
        Notification notification = getNotificationBuilder().setContentText("").build();
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        if(cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry whose file still exists is reported as ALREADY_IN_CACHE without
            // downloading; if the file is gone, or removePartial is true, it downloads again.
            if (!removePartial && cacheMap.isCached(fromUri)) {
                String path = cacheMap.getFilePath(fromUri);
                if (new File(path).exists()) {
                    //Do not download, just return
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    Intent intent1 = new Intent();
                    intent1.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    intent1.putExtra(EXTRA_FROM_URI, fromUri);
                    intent1.putExtra(EXTRA_TO_PATH, path);
                    broadcastManager.sendBroadcast(intent1);
                    onDownloadFinished();
                    return true;
                }
            }
            // With caching disabled, the code falls through to onDownloadFinished and returns
            // false.
            if (CacheSettings.isCacheEnabled()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                //Prepare
                File directory = new File(cacheMap.getDirectory());
                //noinspection ResultOfMethodCallIgnored
                directory.mkdirs();
                // The entry's file path is set to the temp path before starting, so EXTRA_TO_PATH,
                // read back from the map, is that temp path.
                String tempPath = cacheMap.getTempPath(fromUri);
                cacheMap.setFilePath(fromUri, tempPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromUri));
                intent.putExtra("com.norterio.mckekeleutozen.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                // Tags the download with the cache file current at this moment, so
                // FileDownloaderReceiver can tell whether the result still belongs to the current
                // map.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                intent.putExtra("com.norterio.mckekeleutozen.extra.TIMESTAMP", System.currentTimeMillis());
                if(onDownloaded != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, onDownloaded);
                }
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> banned = new ArrayList<>();
                banned.add("text/html");
                intent.putStringArrayListExtra("com.norterio.mckekeleutozen.extra.UNACCEPTABLE_MIME_TYPES", banned);
                startService(intent);
                // Marking it pending makes a repeat call for this URI return early without a
                // second download.
                addPending(fromUri);
                return true;
            }
        }
        onDownloadFinished();
        return false;
    }

    /**
     * A plain queued download: no forced re-download, no autoplay and no callback intent.
     */
    @Override
    public final boolean queueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled; the status changes later, when
     * FileDownloader broadcasts CANCELLED.
     */
    @Override
    public final void cancelDownload(String path) {
        if(cacheMap != null && path != null && path.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(path);
            if(status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.norterio.mckekeleutozen.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, path);
                intent.putExtra("com.norterio.mckekeleutozen.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                startService(intent);
            }
        }

    }

    /**
     * Returns true once a cached entry is handled, even though the file delete runs later and may
     * fail; returns false for a cleared map, an empty key, a disabled cache or an entry that is
     * not cached. If the recorded file is already missing, the entry is reset at once without a
     * DELETED broadcast. If the recorded path is empty, it returns true and changes nothing.
     */
    @Override
    public final boolean deleteFile(String path) {
        if(cacheMap != null && path != null && path.length() > 0) {
            if (CacheSettings.isCacheEnabled() && cacheMap.isCached(path)) {
                String filePath = cacheMap.getFilePath(path);
                if (filePath != null && filePath.length() > 0) {
                    if (new File(filePath).exists()) {
                        FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleted(boolean success) {
                                if (success) {
                                    // The callback can run after onDestroy has cleared the map,
                                    // hence the check.
                                    if (cacheMap != null) {
                                        cacheMap.setCached(path, false);
                                        cacheMap.setStatus(path, CacheItem.CacheState.READY);
                                    }
                                    broadcastDeleted(path, filePath);
                                } else {
                                    broadcastErrorFor(path, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        };
                        FileDeleteTask task = new FileDeleteTask(callback);
                        task.execute(filePath);
                        return true;
                    }
                    //Does not exist, obviously deleted
                    cacheMap.setCached(path, false);
                    cacheMap.setStatus(path, CacheItem.CacheState.READY);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Stores a flag named "notfound_" plus the file name, which loadIfAvailable checks; apply
     * writes the preferences in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("notfound_" + filename, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * Asks the loader to merge a file into the current map, marked with EXTRA_MERGE_AND_DELETE.
     * Files flagged by markNotFound and the current file are skipped. loadingFile is not set here,
     * so this load neither blocks nor is blocked by loadFile.
     */
    @Override
    public final void loadIfAvailable(String filename) {
        boolean ignore = false;

        if(filename.length() > 0) {
            int id = filename.length();
            if(id > 0) {
                //Files marked as not found are skipped
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    ignore = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if(!ignore && !filename.equals(currentFile)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra(EXTRA_FILENAME, filename);
                loadIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(loadIntent);
            }
        }
    }

    //Service interaction
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so download() and the PROGRESS handler update the same ongoing
        // notification, which alerts only once.
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_DOWNLOAD_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * loadingFile is set before the loader starts, so a second request for the same name is
     * dropped until the loader answers.
     */
    final void loadFile(String filename) {
        if(filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_FILENAME, filename);
            loadingFile = filename;
            startService(loadIntent);
            if(filename.equals(queuedFile))
                queuedFile = "";
        }
    }

    private void saveIfChanged() {
        // Saves the current map only when a status change came after the last completed save.
        if(hasChanged()) {
            System.currentTimeMillis();
            startSave(currentFile, cacheMap);
        }
    }

    //Utility core business logic stuff
    private void saveCache(String file) {
        // Saves under the given name whatever hasChanged says.
        startSave(file, cacheMap);
    }

    /**
     * An empty name, a null map or a name already being saved starts nothing. The map is
     * registered under the name before the saver starts, because only the name travels in the
     * intent. ContextCompat calls startForegroundService from API 26 and startService before that.
     */
    private void startSave(String file, AudioCacheMap map) {
        if(file != null && file.length() > 0 && map != null && !file.equals(savingFile)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            registerMap(file, map);
            saveIntent.putExtra(EXTRA_FILENAME, file);
            savingFile = file;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * A null map removes the name from the registry instead of storing null; an empty name is
     * ignored.
     */
    public static void registerMap(String file, AudioCacheMap keyMap) {
        if(file != null && file.length() > 0) {
            if(maps == null) {
                maps = new ConcurrentHashMap<>();
            }
            if(maps != null) {
                if (keyMap != null) {
                    maps.put(file, keyMap);
                } else {
                    maps.remove(file);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, an unknown name, or before anything has been registered.
     */
    public static AudioCacheMap getMap(String filename) {
        AudioCacheMap map = null;
        if(filename != null && filename.length() > 0 && maps != null) {
            map = maps.get(filename);
        }
        return map;
    }

    /**
     * If the registry has no map for the file, cacheMap is replaced by a new map unless reuseMap
     * is true, then registered and loaded from disk. If a map is found, it gets this service's
     * listeners and, with reuseMap, first merges in the current map when the two are different
     * objects. When the loader answers LOADED for the current file, the receiver calls this again
     * with reuseMap true and finds the registered entry.
     */
    private void switchCache(String file, boolean reuseMap) {
        AudioCacheMap map = getMap(file);
        //No registered map for this file yet: start a new one and load it
        if(map == null) {
            if (!reuseMap || cacheMap == null) cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = mapStatusListener;
            registerMap(file, cacheMap);
            loadFile(file);
        } else {
            map.removalListener = mapListener;
            map.statusListener = mapStatusListener;
            if(reuseMap && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFile = file;
    }

    /**
     * Compares the last status change with the start time of the last completed save of the
     * current file.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Only for a file other than the current one that has a registered map. The current map's
     * entries are merged into that map, which becomes cacheMap and is registered under
     * currentFile. Then the file in the app's private files directory is deleted, flagged as not
     * found so loadIfAvailable skips it, and dropped from the registry under its old name. Returns
     * false when no map is registered, so the loader receiver sends no LOADED broadcast.
     */
    private boolean mergeAndDelete(String file) {
        if(file != null && file.length() > 0 && !file.equals(currentFile)) {
            AudioCacheMap map = getMap(file);
            if(map != null) {
                if (map != null) {
                    map.removalListener = mapListener;
                    map.statusListener = mapStatusListener;
                    if (map != cacheMap && cacheMap != null) {
                        map.mergeFrom(cacheMap);
                    }
                    cacheMap = map;
                    registerMap(currentFile, cacheMap);
                }
                File file1 = getFileStreamPath(file);
                String filePath = file1.getAbsolutePath();
                if(file1.exists()) {
                    FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean success) {
                        }
                    };
                    FileDeleteTask task = new FileDeleteTask(callback);
                    task.execute(filePath);
                }
                markNotFound(this, file);
                if(file != null && file.length() > 0) {
                    if (maps != null) {
                        maps.remove(file);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the set once it is empty, so isPending only has to test for null.
     */
    private void removePendingDownload(String path) {
        if(pendingDownloads != null) {
            pendingDownloads.remove(path);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * ArraySet ignores a URI that is already present.
     */
    private void addPending(String fromUri) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Clamped at zero so extra finish calls cannot leave a negative count. When the last download
     * ends, unsaved changes are saved and the foreground notification is removed.
     */
    private void onDownloadFinished() {
        activeDownloads--;
        if(activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * True only for a URI handed to the downloader, or seen in a DOWNLOADING broadcast, and not
     * yet finished.
     */
    boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Returns the part after the last '/' or, if there is none, after the last '\\'; e.g.
     * "/data/audio/song.mp3" gives "song.mp3", a name with no separator is returned unchanged, and
     * null gives "".
     */
    private static String fileNameOf(String path) {
        if(path == null)
            return "";
        int start = path.lastIndexOf('/');
        if(start < 0) {
            start = path.lastIndexOf('\\');
        }
        if(start >= 0) {
            String name = path.substring(start+1);
            return name;
        }
        return path;
    }

    private void startUpdater(String filename, String fromUri, String path, Intent source) {
        //Stores a download that belongs to another cache file
        if(filename != null && !filename.isEmpty()) {
            // All three values must be non-empty, otherwise nothing starts.
            if(fromUri != null && !fromUri.isEmpty()) {
                if(path != null && !path.isEmpty()) {
                    //Start the updater
                    Intent intent = new Intent("com.norterio.mckekeleutozen.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if(source != null) {
                        //Transfer all extras to updater
                        intent.putExtras(source.getExtras());
                    }
                    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                    intent.putExtra(EXTRA_KEY, fromUri);
                    intent.putExtra(EXTRA_PATH, path);
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Sends ERROR with a message and the affected key, which broadcastError leaves out.
     */
    void broadcastErrorFor(String path, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty EXTRA_FILE and no message, for failures not tied to one entry.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Cancel and load results carry the cache file name in EXTRA_FILENAME, while entry results use
     * EXTRA_FILE or EXTRA_FROM_URI.
     */
    void broadcastCancelled(String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String path, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, path);
        intent.putExtra(EXTRA_TO_PATH, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends DOWNLOADED with the source URI and the local file path.
     */
    void broadcastDownloaded(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
        broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Only answers naming the save in progress count. Every outcome clears savingFile and starts a
     * queued load. On SAVED, lastSaveTime moves to the save's start time only while the saved file
     * is still current; e.g. a save started at 100 and a change at 150 leave hasChanged true.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.norterio.mckekeleutozen.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(savingFile)) {
                    // Only changes stamped up to the start of this save count as saved, and only
                    // when the saved file is still current.
                    if (filename.equals(currentFile)) {
                        lastSaveTime = saveStartTime;
                    }
                    Intent intent1 = new Intent();
                    intent1.setAction(BROADCAST_SAVED);
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    intent1.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent1);
                    savingFile = "";
                    if(queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if("com.norterio.mckekeleutozen.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if(queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if("com.norterio.mckekeleutozen.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if(queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Loads marked EXTRA_MERGE_AND_DELETE come from loadIfAvailable and go to mergeAndDelete;
     * other loads apply only if the file is still current. Both stamp lastChangeTime so the
     * combined map is saved later.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.norterio.mckekeleutozen.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        if(mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if(filename.equals(currentFile)) {
                        switchCache(filename, true);
                        if (filename.equals(queuedFile))
                            queuedFile = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if("com.norterio.mckekeleutozen.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if("com.norterio.mckekeleutozen.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String path = intent.getStringExtra(EXTRA_FILENAME);
                boolean ignore = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A merge load of a missing file is flagged so loadIfAvailable skips it next time;
                // a normal load of the current loadingFile reports an error instead.
                if(ignore) {
                    markNotFound(AudioCacheService.this, path);
                } else if(path != null && path.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if("com.norterio.mckekeleutozen.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String path = intent.getStringExtra(EXTRA_FILENAME);
                boolean ignore = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors from merge loads are not reported; only the load in progress is cleared
                // and reported.
                if(!ignore && path != null && path.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * A result applies to the current map when it was tagged with currentFile or the current map
     * already has the URI. Each result that ends a download also releases its pending entry and
     * its share of the foreground count.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String file = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            //Whether the broadcast belongs to the current cache file
            boolean pendingFor = file != null && file.equals(currentFile);
            if("com.norterio.mckekeleutozen.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String path = intent.getStringExtra(EXTRA_FROM_URI);
                if(path != null && path.length() > 0) {
                    // A download tagged for another cache file can also be in the current map;
                    // then it is marked here as well as by the updater below.
                    if(pendingFor || cacheMap.isAvailable(path)) {
                        String para1 = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setCached(path, true);
                        cacheMap.setStatus(path, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Evaluated before removePendingDownload, because isPending is false once
                        // the entry is removed.
                        boolean finishing = pendingFor || isPending(path);
                        removePendingDownload(path);
                        broadcastDownloaded(path, para1);
                        if (finishing) {
                            onDownloadFinished();
                        }
                    }
                    if(!pendingFor) {
                        //Downloads for another cache file are stored through the updater
                        String para1 = intent.getStringExtra(EXTRA_TO_PATH);
                        startUpdater(file, path, para1, intent);
                    }
                }
            } else if("com.norterio.mckekeleutozen.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String path = intent.getStringExtra(EXTRA_FROM_URI);
                if(path != null && path.length() > 0 && (pendingFor || cacheMap.isAvailable(path))) {
                    String para1 = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setStatus(path, CacheItem.CacheState.DOWNLOADING);
                    // Adding the URI makes the later DOWNLOADED, CANCELLED or ERROR broadcast
                    // count it as pending.
                    addPending(path);
                    Intent intent1 = new Intent();
                    intent1.setAction(BROADCAST_DOWNLOADING);
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    intent1.putExtra(EXTRA_FROM_URI, path);
                    intent1.putExtra(EXTRA_TO_PATH, para1);
                    broadcastManager.sendBroadcast(intent1);
                }
            } else if("com.norterio.mckekeleutozen.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String path = intent.getStringExtra(EXTRA_FROM_URI);
                if(path != null && path.length() > 0 && (pendingFor || cacheMap.isAvailable(path))) {
                    // Byte counts are cast to int for setProgress; the text shows just the file
                    // name of the local path.
                    long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String localPath = intent.getStringExtra(EXTRA_TO_PATH);
                    String filenamePart = "";
                    if(localPath != null) {
                        filenamePart = fileNameOf(localPath);
                    }
                    Notification notification =
                            getNotificationBuilder().
                                    setContentText(filenamePart).
                                    setProgress((int)total, (int)progress, false).
                                    build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if("com.norterio.mckekeleutozen.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String path = intent.getStringExtra(EXTRA_FROM_URI);
                if(path != null && path.length() > 0 && (pendingFor || cacheMap.isAvailable(path))) {
                    // A cancel for a URI the current map does not know still releases it if it is
                    // pending.
                    cacheMap.setStatus(path, CacheItem.CacheState.CANCELLED);
                    if (pendingFor || isPending(path)) {
                        removePendingDownload(path);
                        onDownloadFinished();
                    }
                } else if (isPending(path)) {
                    removePendingDownload(path);
                    onDownloadFinished();
                }
            } else if("com.norterio.mckekeleutozen.FileDownloader.broadcast.ERROR".equals(action)) {
                String path = intent.getStringExtra(EXTRA_FROM_URI);
                if(path != null && path.length() > 0 && (pendingFor || cacheMap.isAvailable(path))) {
                    cacheMap.setStatus(path, CacheItem.CacheState.ERROR);
                    //Sending the error
                    String errorMessage =  intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // Forwards the downloader's message when there is one, otherwise sends the
                    // generic error without a file.
                    if(errorMessage != null && errorMessage.length() > 0) {
                        Intent intent1 = new Intent();
                        intent1.setAction(BROADCAST_ERROR);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        intent1.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        intent1.putExtra(EXTRA_FILE, path);
                        broadcastManager.sendBroadcast(intent1);
                    }else {
                        broadcastError();
                    }
                    if (pendingFor || isPending(path)) {
                        removePendingDownload(path);
                        onDownloadFinished();
                    }
                } else if (isPending(path)) {
                    removePendingDownload(path);
                    onDownloadFinished();
                }
            }
        }
    }

    /**
     * The updater has recorded a download in another cache file. SAVED fires autoplay and always
     * broadcasts DOWNLOADED; SAVED, CANCELLED and ERROR each end the download's foreground share
     * only if the key is still pending, since FileDownloaderReceiver may already have released it.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.norterio.mckekeleutozen.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if(key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if("com.norterio.mckekeleutozen.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String path = intent.getStringExtra(EXTRA_KEY);
                if(path != null && path.length() > 0) {
                    if (isPending(path)) {
                        removePendingDownload(path);
                        onDownloadFinished();
                    }
                }
            } else if("com.norterio.mckekeleutozen.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String path = intent.getStringExtra(EXTRA_KEY);
                if(path != null && path.length() > 0) {
                    if (isPending(path)) {
                        removePendingDownload(path);
                        onDownloadFinished();
                    }
                }
            }
        }
    }
}
