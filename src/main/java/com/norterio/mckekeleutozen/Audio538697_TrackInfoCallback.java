/*
 * Handles the result of a track-info lookup for one AudioItem. It closes dialog 3 and calls
 * clearTrackInfo on the owner. It then fills the owner's title and description from the item, and
 * its artist, album and year from the TrackInfo, with the shoutcast text emptied. Finally it sets
 * the showing flag, refreshes status and opens dialog 2. A null TrackInfo yields empty strings
 * rather than nulls for artist, album and year.
 */
package com.norterio.mckekeleutozen;

// ------------------------------------------------------------------------------------------------
/** Shows the track information once it was retrieved. */
final class Audio538697_TrackInfoCallback implements InfoCallback
{
	Audio538697_TrackInfoCallback(final Audio538697 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
        this.owner.removeDialog(3);
        // Fill data
        this.owner.clearTrackInfo();
        this.owner.trackTitle = this.item.title;
		if (trackInfo != null)
		{
			this.owner.trackArtist = trackInfo.artist;
			this.owner.trackAlbum = trackInfo.album;
            this.owner.trackYear = trackInfo.year;
		}
		else
		{
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
            this.owner.trackYear = "";
		}
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = this.item.description;
        this.owner.prepareTrackInfo();
        // Show it
        this.owner.showingTrackInfo = true;
        this.owner.refreshStatus();
        this.owner.showDialog(2);
    } // onTrackInfo

    private final Audio538697 owner;
    private final AudioItem item;
} // class Audio538697_TrackInfoCallback
