/*
 * Reads a track's title, artist, album and year off the main thread, from a local path or an
 * http(s) URL, and hands the result to the InfoCallback in onPostExecute. The result is null if
 * the source could not be read.
 */
package com.norterio.mckekeleutozen;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track at a file path or an http(s) URL. */
class FileMetadataTask extends TrackInfoTask<String, TrackInfo> {

    private final InfoCallback callback;

    FileMetadataTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and failure alike, so the retriever is freed even when null is
            // returned.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }

    /** Title, artist, album and year. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata gives null for a tag the file lacks, so any of these fields may be null.
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException ignored) {
            // declared from API 29 on; the tags are read already
        }
    }
}
