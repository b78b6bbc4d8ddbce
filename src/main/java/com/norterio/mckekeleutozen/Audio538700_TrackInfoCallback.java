/*
 * Receives the track info lookup result for one queue item and fills the activity's info fields:
 * title and description always come from the item captured at construction, artist, album and year
 * come from the result, and the shoutcast field is blanked before the dialog is shown.
 */
package com.norterio.mckekeleutozen;

final class Audio538700_TrackInfoCallback implements InfoCallback {

    final Audio538700 audio;
    final AudioItem item;

    Audio538700_TrackInfoCallback(Audio538700 audiov, AudioItem audioitem) {
        super();
        audio = audiov;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown with the new fields.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.infoTitle = item.title;
        if (trackinfo != null) {
            audio.infoArtist = trackinfo.artist;
            audio.infoAlbum = trackinfo.album;
            audio.infoYear = trackinfo.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }

}
