/*
 * Shows the owner's track info from the item alone, after closing dialog 3: title and description
 * come from the item, and artist, album, year and trackInfoShoutcast are blank.
 */
package com.norterio.mckekeleutozen;

final class Audio538711_TrackInfoFallback
	implements Runnable
{
	final Audio538711 owner;
	final AudioItem item;
	
	Audio538711_TrackInfoFallback(Audio538711 audio538711, AudioItem audioitem)
	{
		super();
		owner = audio538711;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.resetTrackInfoRequest();
		// Here prepareTrackInfoDialog runs before the fields are set, unlike in the info callback.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
