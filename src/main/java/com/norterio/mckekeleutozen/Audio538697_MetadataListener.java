/*
 * Receives the result of a MetadataLoadTask for one AudioItem and passes it to the owning
 * Audio538697. Loaded metadata goes to owner.onTrackLoaded together with the item captured at
 * construction. An error only stores its message in the owner's lastBadHtml field, and only for
 * two codes.
 */
package com.norterio.mckekeleutozen;

// ------------------------------------------------------------------------------------------------
/** Listener for loading a track's metadata. */
final class Audio538697_MetadataListener implements MetadataLoadTask.AudioListener
{
	Audio538697_MetadataListener(final Audio538697 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata trackInfo)
	{
		this.owner.onTrackLoaded(this.item, trackInfo);
	}

	@Override
	public final void onError(final String message, final int errorCode)
	{
		// Only error codes -3 and -1 keep the message
		if (errorCode != -3 && errorCode != -1)
			return;
		this.owner.lastBadHtml = message;
	}

	private final Audio538697 owner;
	private final AudioItem item;
} // class Audio538697_MetadataListener
