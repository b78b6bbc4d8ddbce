/*
 * Hands a metadata lookup result for one AudioItem to Audio538704, which receives it through
 * showTrackInfo with the item kept from construction. On error, only statuses -1 and -3 record the
 * message in lastBadHtml, and any other status changes nothing.
 */
package com.norterio.mckekeleutozen;

final class Audio538704_MetadataListener implements MetadataLoadTask.AudioListener {

    final Audio538704 audio;
    final AudioItem item;

    Audio538704_MetadataListener(final Audio538704 parentActivity, final AudioItem queueItem)
    {
        audio = parentActivity;
        item = queueItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String errorMessage, int status)
    {
        if ((status == -1) || (status == -3)) {
            audio.lastBadHtml = errorMessage;
        }
    }
}
