package com.norterio.mckekeleutozen;

final class Audio538711_TrackInfoFallback
	implements Runnable
{
	final Audio538711 this$0;
	final AudioItem item;
	
	Audio538711_TrackInfoFallback(Audio538711 audio538711, AudioItem audioitem)
	{
		super();
		this$0 = audio538711;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Fallback with no looked-up info: only title and description come from the item; the
		// others are blanked so no earlier track's values remain.
		this$0.removeDialog(3);
		this$0.resetTrackInfoRequest();
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.refreshTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
