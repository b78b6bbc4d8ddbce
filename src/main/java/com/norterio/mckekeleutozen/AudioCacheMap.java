package com.norterio.mckekeleutozen;

import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache map: one CacheItem per track URI. The service's receivers, the screens' sync tasks and
 * the loader, saver and updater workers use it from their own threads, so every method locks the
 * map and getItem hands out a copy. Each change is passed to the status listener. The map deletes
 * no files itself, so it has nothing to tell the removal listener.
 */
public class AudioCacheMap {
    public interface RemovalListener {
        void onRemoved(String path, String filename, boolean success);
    }

    /** Marks a service with no map of its own yet. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public volatile StatusListener statusListener;
    public volatile RemovalListener removalListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(RemovalListener listener) {
        removalListener = listener;
    }

    public synchronized void setStatus(String uri, CacheItem.CacheState state) {
        boolean added = !items.containsKey(uri);
        CacheItem item = entry(uri);
        if (added || item.state != state) {
            item.state = state;
            changed(uri, item);
        }
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item == null ? CacheItem.empty() : copy(item);
    }

    public synchronized void updateProgress(String uri, int percent) {
        CacheItem item = items.get(uri);
        if (item != null && item.progress != percent) {
            item.progress = percent;
            changed(uri, item);
        }
    }

    public synchronized boolean isAvailable(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    /**
     * The stored file of the item with this URI. The screens pass a stored file name instead,
     * which is that file already.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = key == null ? null : items.get(key);
        String path = item != null ? item.fileName : key;
        return path != null ? path : "";
    }

    public synchronized void setCached(String uri, boolean cached) {
        boolean added = !items.containsKey(uri);
        CacheItem item = entry(uri);
        if (added || item.cached != cached) {
            item.cached = cached;
            changed(uri, item);
        }
    }

    /**
     * The folder of the downloaded files. Android points java.io.tmpdir at the app's cache
     * directory when it starts the app's process, so the map needs no Context for it.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /** Where the download of this URI is stored: a name of its own, with the URL's extension. */
    public String getTempPath(String uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        String name = Integer.toHexString(uri.hashCode()) + (extension.length() > 0 ? "." + extension : "");
        return new File(getDirectory(), name).getPath();
    }

    public synchronized void setFilePath(String uri, String path) {
        boolean added = !items.containsKey(uri);
        CacheItem item = entry(uri);
        if (added || !item.fileName.equals(path)) {
            item.fileName = path;
            changed(uri, item);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item == null ? CacheItem.CacheState.NONE : item.state;
    }

    /**
     * Takes in the other map's entries, which are newer. An entry only this map has cached keeps
     * its file.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem item = copy(entry.getValue());
                CacheItem old = items.get(entry.getKey());
                if (old != null && old.cached && !item.cached) {
                    item.cached = true;
                    item.fileName = old.fileName;
                }
                items.put(entry.getKey(), item);
            }
        }
    }

    public synchronized void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.cached);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
        out.flush();
    }

    public static AudioCacheMap readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        AudioCacheMap map = new AudioCacheMap(null);
        for (int count = in.readInt(); count > 0; count--) {
            String uri = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            item.cached = in.readBoolean();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
            map.items.put(uri, item);
        }
        return map;
    }

    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void changed(String uri, CacheItem item) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, item.state);
        }
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.fileName = item.fileName;
        copy.cached = item.cached;
        copy.state = item.state;
        copy.progress = item.progress;
        return copy;
    }
}
