/*
 * Fills the owner's track fields from the item alone when no track info is available: artist,
 * album, year and shoutcast are left empty. Then it swaps dialog 3 for dialog 2.
 */
package com.norterio.mckekeleutozen;

final class Audio538708_TrackInfoFallback implements Runnable {
	final Audio538708 owner;
	final AudioItem item;
	
    Audio538708_TrackInfoFallback(Audio538708 playlistactivity, AudioItem audioitem)
    {
    	this.owner = playlistactivity;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio538708.clearTrackInfoFields(owner);
        // Pending track info is cancelled before the fields are set, not after as in the info
        // callback.
        Audio538708.cancelPendingTrackInfo(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio538708.updateTrackInfoViews(owner);
        owner.trackInfoVisible = true;
        owner.showDialog(2);
    }
}
