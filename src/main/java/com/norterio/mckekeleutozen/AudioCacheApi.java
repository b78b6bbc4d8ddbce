package com.norterio.mckekeleutozen;

import android.app.PendingIntent;

/**
 * The cache calls the screens make on AudioCacheService. Every path is a track URI, the key of the
 * cache map.
 */
public interface AudioCacheApi {
    void setCurrentFile(String filename);

    void setStatus(String path, CacheItem.CacheState status);

    CacheItem getItem(String forUri);

    void updateProgress(String path, int percent);

    boolean isAvailable(String path);

    boolean isCached(String path);

    String getFilePath(String path);

    void setCached(String path, boolean isCached);

    boolean download(String fromUri, boolean removePartial, boolean autoPlay, PendingIntent onDownloaded);

    boolean queueDownload(String fromUri);

    void cancelDownload(String path);

    boolean deleteFile(String path);

    void loadIfAvailable(String filename);
}
