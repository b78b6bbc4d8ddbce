/*
 * Posted as a Runnable so that the owner's track-info dialog can still open without looked-up
 * details. It closes dialog 3, calls clearTrackInfo and refreshStatus, and fills only the item's
 * title and description. Artist, album, year and shoutcast are left empty. It then sets the
 * showing flag and opens dialog 2.
 */
package com.norterio.mckekeleutozen;

// ------------------------------------------------------------------------------------------------
/** Shows the track information without retrieved details. */
final class Audio538697_TrackInfoFallback implements Runnable
{
	Audio538697_TrackInfoFallback(final Audio538697 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.refreshStatus();
        // Fill data
        this.owner.trackTitle = this.item.title;
		this.owner.trackArtist = "";
		this.owner.trackAlbum = "";
        this.owner.trackYear = "";
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = this.item.description;
        this.owner.prepareTrackInfo();
        // Show it
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    } // run

    private final Audio538697 owner;
    private final AudioItem item;
} // class Audio538697_TrackInfoFallback
