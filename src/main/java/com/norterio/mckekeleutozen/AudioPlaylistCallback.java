/*
 * Listener for a metadata load of one AudioItem: on success it passes the tag to the owner's
 * showTrackInfo. Errors of type -3 or -1 store the failing path in lastBadHtml, and every other
 * error type is ignored.
 */
package com.norterio.mckekeleutozen;

final class AudioPlaylistCallback implements MetadataLoadTask.AudioListener
{
	final Audio538714 owner;
	final AudioItem audioItem;
	
	AudioPlaylistCallback(Audio538714 audio, AudioItem item)
	{
		owner = audio;
		audioItem = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata tag)
	{
		owner.showTrackInfo(audioItem, tag);
	}

	@Override
	public final void onError(String newFilepath, int filetype)
	{
		if (filetype == -3 || 
			filetype == -1) 
		{			
			owner.lastBadHtml = newFilepath;	
		}
	}
}
