/*
 * Shows Audio538700's track info dialog for an item whose metadata is unavailable. run closes
 * dialog 3, then clears and prepares the info fields. It fills in only the item's title and
 * description, leaves the other fields blank, refreshes the views, marks the info as showing and
 * opens dialog 2.
 */
package com.norterio.mckekeleutozen;

final class Audio538700_TrackInfoFallback implements Runnable {

    final Audio538700 audio;
    final AudioItem item;

    Audio538700_TrackInfoFallback(Audio538700 audiov, AudioItem audioitem) {
        super();
        audio = audiov;
        item = audioitem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
