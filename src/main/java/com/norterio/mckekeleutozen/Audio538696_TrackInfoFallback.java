/*
 * Shows track info for an item that has no tag result. The title and description come from the
 * item, every other field is emptied, and dialog 2 replaces dialog 3.
 */
package com.norterio.mckekeleutozen;

final class Audio538696_TrackInfoFallback
    implements Runnable
{

    Audio538696_TrackInfoFallback(Audio538696 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed first, and showDialog(2) is the last call.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio538696 outer;

    final AudioItem item;
}
