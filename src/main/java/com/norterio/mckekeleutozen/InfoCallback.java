package com.norterio.mckekeleutozen;

/** Receives the tags read by AssetMetadataTask or FileMetadataTask, on the main thread. */
interface InfoCallback {
    /** info is null when nothing could be read. */
    void onTrackInfo(TrackInfo info);
}
