/*
 * Reads a track's tags from an asset descriptor: doInBackground extracts a TrackInfo and
 * onPostExecute hands it, or null on failure, to the callback given at construction.
 */
package com.norterio.mckekeleutozen;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/** Reads the tags of an asset track from its descriptor, which it closes. */
class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final InfoCallback callback;

    AssetMetadataTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit reading to this asset's slice of the file the descriptor
            // points into.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return FileMetadataTask.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and on failure, so the retriever is released and the descriptor
            // closed either way.
            FileMetadataTask.release(retriever);
            try {
                afd.close();
            } catch (IOException ignored) {
                // the tags are read already
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
