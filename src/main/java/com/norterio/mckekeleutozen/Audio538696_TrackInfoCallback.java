/*
 * Fills the owner's track info fields for one item from a TrackInfo result, refreshes the owner's
 * views, sets showingTrackInfo and shows dialog 2 after removing dialog 3.
 */
package com.norterio.mckekeleutozen;

final class Audio538696_TrackInfoCallback
    implements InfoCallback
{

    Audio538696_TrackInfoCallback(Audio538696 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings.
        // The shoutcast field is always cleared and the description always comes from the item.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }

    final Audio538696 outer;

    final AudioItem item;
}
