/*
 * Relays a metadata load for one item to Audio538712: a result opens its track info, and error
 * code -1 or -3 stores the string in lastBadPage.
 */
package com.norterio.mckekeleutozen;

final class Audio538712_MetadataListener implements MetadataLoadTask.AudioListener {
    final Audio538712 owner;
    final AudioItem item;

    Audio538712_MetadataListener(Audio538712 audio538712, AudioItem audioitem) {
        owner = audio538712;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        owner.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Any other code falls through the switch and is ignored.
        switch (i) {
            case -1:
            case -3:
                owner.lastBadPage = s;
                return;
        }
    }
}
