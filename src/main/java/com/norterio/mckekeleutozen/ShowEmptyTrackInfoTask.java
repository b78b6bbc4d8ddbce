/*
 * Runnable that removes dialog 3 and fills the host's track-info fields from the item's title and
 * description, setting every other field to an empty string. It then refreshes the fields, marks
 * the host as showing track info and shows dialog 2.
 */
package com.norterio.mckekeleutozen;

final class ShowEmptyTrackInfoTask implements Runnable {
    final Audio538709 audio;

    final AudioItem item;

    ShowEmptyTrackInfoTask(Audio538709 host_, AudioItem item_) {
        audio = host_;
        item = item_;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);

        audio.clearTrackInfo();

        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.updateTrackInfo();

        audio.showingTrackInfo = true;
        audio.showDialog(2);

    }
}
