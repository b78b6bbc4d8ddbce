/*
 * Receives track info for one item on behalf of Audio538711: it closes dialog 3, fills the owner's
 * trackInfo fields and then opens dialog 2.
 */
package com.norterio.mckekeleutozen;

final class Audio538711_TrackInfoCallback implements InfoCallback
{
	final Audio538711 owner;
	final AudioItem item;
	
	Audio538711_TrackInfoCallback(Audio538711 audio538711, AudioItem audioitem)
	{
		super();
		owner = audio538711;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		owner.resetTrackInfoRequest();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank and only the
		// item's title and description filled.
		if(trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
