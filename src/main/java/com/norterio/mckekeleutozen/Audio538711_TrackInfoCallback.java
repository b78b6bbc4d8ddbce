package com.norterio.mckekeleutozen;

final class Audio538711_TrackInfoCallback implements InfoCallback
{
	final Audio538711 this$0;
	final AudioItem item;
	
	Audio538711_TrackInfoCallback(Audio538711 audio538711, AudioItem audioitem)
	{
		super();
		this$0 = audio538711;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is dropped before the info dialog, showDialog(2), is shown.
		this$0.removeDialog(3);
		this$0.resetTrackInfoRequest();
		this$0.trackInfoTitle = item.title;
		// Without info the fields are blanked so values from an earlier track are not shown.
		if(trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		// Every field is set before refreshing and showing dialog 2, so the dialog shows this
		// track.
		this$0.refreshTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
