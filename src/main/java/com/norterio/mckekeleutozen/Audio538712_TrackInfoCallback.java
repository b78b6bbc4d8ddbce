/*
 * Receives track info for one item on behalf of Audio538712: it closes dialog 3, clears the
 * previous track info, copies the result into the owner's fields and opens dialog 2.
 */
package com.norterio.mckekeleutozen;

final class Audio538712_TrackInfoCallback implements InfoCallback {
    final Audio538712 owner;
    final AudioItem item;

    Audio538712_TrackInfoCallback(Audio538712 audio538712, AudioItem audioitem) {
        owner = audio538712;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, showing only the item's title and description,
        // with artist, album and year left blank.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
