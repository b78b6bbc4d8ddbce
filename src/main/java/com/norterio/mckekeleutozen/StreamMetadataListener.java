/*
 * Listener that passes loaded stream metadata, with its item, to the host's showTrackInfo. On
 * error it keeps the returned HTML in lastBadHtml only for problem codes -3 and -1.
 */
package com.norterio.mckekeleutozen;

final class StreamMetadataListener implements MetadataLoadTask.AudioListener {
    final Audio538709 audio;

    final AudioItem item;

    StreamMetadataListener(Audio538709 host_, AudioItem item_) {
        audio = host_;
        item = item_;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int problem) {
        // Any other problem code is ignored and leaves lastBadHtml unchanged.
        switch (problem) {
            case -3:
            case -1:
                audio.lastBadHtml = html;
                break;
            default:
                break;
        }

    }
}
