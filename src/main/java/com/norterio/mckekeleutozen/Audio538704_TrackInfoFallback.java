/*
 * Opens Audio538704's track info dialog for an item without fetched metadata. run closes dialog 3,
 * resets the pending state and prepares the dialog before writing the fields. It then writes the
 * item's title and description, blanks artist, album, year and shoutcast, refreshes the views,
 * marks the info as showing and opens dialog 2.
 */
package com.norterio.mckekeleutozen;

final class Audio538704_TrackInfoFallback implements Runnable {

    final Audio538704 audio;
    final AudioItem item;

    Audio538704_TrackInfoFallback(final Audio538704 parentActivity, final AudioItem queueItem)
    {
        audio = parentActivity;
        item = queueItem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.resetPendingTrackState();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
