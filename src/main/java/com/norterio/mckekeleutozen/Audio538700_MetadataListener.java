/*
 * Passes the result of a metadata lookup for one AudioItem back to its Audio538700 activity. A
 * loaded result goes to showTrackInfo together with the stored item. On error, only statuses -1
 * and -3 store the message in lastBadHtml, and every other status is ignored.
 */
package com.norterio.mckekeleutozen;

final class Audio538700_MetadataListener implements MetadataLoadTask.AudioListener {

    final Audio538700 audio;
    final AudioItem item;

    Audio538700_MetadataListener(Audio538700 audiov, AudioItem audioitem) {
        super();
        audio = audiov;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata medtadata) {
        audio.showTrackInfo(item, medtadata);
    }

    @Override
    public final void onError(String s, int i) {
        switch (i) {
            case -3:
            case -1:
                audio.lastBadHtml = s;
                break;
        }
    }
}
