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
	public final void onInfoReceived(TrackInfo info)
	{
		// dialog 3: track info progress
		owner.removeDialog(3);
		owner.hideTrackInfoProgress();
		owner.trackTitle = audioItem.sTitle;
		
		// With no info, artist, album and year are cleared so values from an earlier track are not
		// shown.
		if (info != null)
		{
			owner.trackArtist = info.sArtistName;
			owner.trackAlbum = info.sSongName;
			owner.trackYear = info.sYearOfSong;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		// The item URL is shown in the description field.
		owner.trackDescription = audioItem.sUrl;
		owner.updateTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.resetTrackInfoState();
		// dialog 2: track info
		owner.showDialog(2);
	}
}
