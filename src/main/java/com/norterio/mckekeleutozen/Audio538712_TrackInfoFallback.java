/*
 * Opens dialog 2 of Audio538712 from the item alone: title and description come from the item, the
 * other fields are blank, and dialog 3 is closed first.
 */
package com.norterio.mckekeleutozen;

final class Audio538712_TrackInfoFallback implements Runnable {
    final Audio538712 owner;
    final AudioItem item;

    Audio538712_TrackInfoFallback(Audio538712 audio538712, AudioItem audioitem) {
        owner = audio538712;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // Here prepareTrackInfoDialog runs before the fields are filled, unlike in the info
        // callback.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
