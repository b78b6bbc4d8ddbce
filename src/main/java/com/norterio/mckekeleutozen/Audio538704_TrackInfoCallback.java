/*
 * Delivers a TrackInfo result for one AudioItem to Audio538704 and opens its track info dialog.
 * onTrackInfo closes dialog 3, resets the pending state and takes the title and description from
 * the item. Artist, album and year come from the result, or are blank when the result is null, and
 * shoutcast is always blank. Views are refreshed and the showing flag is set before the dialog is
 * prepared and dialog 2 shown.
 */
package com.norterio.mckekeleutozen;

final class Audio538704_TrackInfoCallback implements InfoCallback {

    final Audio538704 audio;
    final AudioItem item;

    Audio538704_TrackInfoCallback(final Audio538704 parentActivity, final AudioItem queueItem)
    {
        audio = parentActivity;
        item = queueItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        audio.removeDialog(3);
        audio.resetPendingTrackState();
        audio.trackInfoTitle = item.title;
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
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
