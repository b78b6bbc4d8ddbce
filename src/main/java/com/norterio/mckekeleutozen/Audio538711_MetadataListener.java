package com.norterio.mckekeleutozen;

final class Audio538711_MetadataListener implements MetadataLoadTask.AudioListener
{
	final Audio538711 this$0;
	final AudioItem item;
	
	Audio538711_MetadataListener(Audio538711 audio538711, AudioItem audioitem)
	{
		super();
		this$0 = audio538711;
		item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackmetadata)
	{
		this$0.onTrackMetadataLoaded(item, trackmetadata);
	}

	@Override
	public final void onError(String html, int code)
	{
		// Only codes -3 and -1 store the returned HTML in lastBadHtml; every other code is
		// ignored.
		if (code != -3 && code != -1)
		{
			return;
		}
		this$0.lastBadHtml = html;
	}
}
