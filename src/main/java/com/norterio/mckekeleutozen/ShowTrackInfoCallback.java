/*
 * Callback that runs when track info arrives. It removes dialog 3, takes the title and description
 * from the item and artist, album and year from the info, then refreshes the fields, prepares the
 * dialog and shows dialog 2.
 */
package com.norterio.mckekeleutozen;

final class ShowTrackInfoCallback implements InfoCallback {
    final Audio538709 audio;

    final AudioItem item;

    ShowTrackInfoCallback(Audio538709 host_, AudioItem item_) {
        audio = host_;
        item = item_;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);

        audio.clearTrackInfo();

        audio.trackInfoTitle = item.title;
        // A null info leaves artist, album and year as empty strings rather than null, matching
        // the Shoutcast field, which is always empty here.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.updateTrackInfo();

        audio.showingTrackInfo = true;

        // Preparation happens after the fields are updated here, whereas ShowEmptyTrackInfoTask
        // prepares the dialog before filling them.
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);

    }
}
