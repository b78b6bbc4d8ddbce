/*
 * Receives a TrackInfo lookup result for one AudioItem and shows it in the owner's track-info
 * dialog. It closes progress dialog 3, fills the owner's track fields, taking artist, album and
 * year from the result or leaving them blank when it is null, then opens dialog 2.
 */
package com.norterio.mckekeleutozen;

final class AudioInfoCallback implements InfoCallback
{
	final Audio538714 owner;
	final AudioItem audioItem;
	
	AudioInfoCallback(Audio538714 audio, AudioItem item)
	{
		owner = audio;
		audioItem = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// dialog 3: track info progress
		owner.removeDialog(3);
		owner.hideTrackInfoProgress();
		owner.trackTitle = audioItem.title;
		
		if (info != null)
		{
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		// The description field shows the item's URI.
		owner.trackDescription = audioItem.uri;
		owner.updateTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.resetTrackInfoState();
		// dialog 2: track info
		owner.showDialog(2);
	}
}
