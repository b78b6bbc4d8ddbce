/*
 * Passes the results of a metadata load for one audio item to its Audio538711 owner; error codes
 * -1 and -3 store the page text in lastBadHtml, and other codes are dropped.
 */
package com.norterio.mckekeleutozen;

final class Audio538711_MetadataListener implements MetadataLoadTask.AudioListener
{
	final Audio538711 owner;
	final AudioItem item;
	
	Audio538711_MetadataListener(Audio538711 audio538711, AudioItem audioitem)
	{
		super();
		owner = audio538711;
		item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackmetadata)
	{
		owner.onTrackMetadataLoaded(item, trackmetadata);
	}

	@Override
	public final void onError(String html, int code)
	{
		if (code != -3 && code != -1)
		{
			return;
		}
		owner.lastBadHtml = html;
	}
}
