/*
 * Copies a track info lookup result for one item onto the owner's track fields, closes dialog 3,
 * redraws the info views and opens dialog 2.
 */
package com.norterio.mckekeleutozen;

final class Audio538708_TrackInfoCallback implements InfoCallback {
	final Audio538708 owner;
	final AudioItem item;
	
	Audio538708_TrackInfoCallback(Audio538708 playlistactivity, AudioItem audioitem) {
		this.owner = playlistactivity;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
    {
        owner.removeDialog(3);
        Audio538708.clearTrackInfoFields(owner);
        owner.trackTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year set to empty strings.
        // Title and description always come from the item, and shoutcast is always emptied.
        if (info != null)
        {
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
            owner.trackYear = info.year;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio538708.updateTrackInfoViews(owner);
        owner.trackInfoVisible = true;
        Audio538708.cancelPendingTrackInfo(owner);
        owner.showDialog(2);
    }
}
