/*
 * Passes a metadata load result for one item to Audio538708.applyTrackMetadata, and keeps the
 * message of some load errors on the owner.
 */
package com.norterio.mckekeleutozen;

import com.norterio.mckekeleutozen.MetadataLoadTask.AudioListener;

final class Audio538708_MetadataListener implements AudioListener {
	final Audio538708 owner;
	final AudioItem item;
	
	Audio538708_MetadataListener(Audio538708 playlistactivity, AudioItem audioitem)
    {
		this.owner = playlistactivity;
		this.item = audioitem;
    }

    @Override
    public final void onError(String message, int errorCode)
    {
        // Only codes -3 and -1 keep their message; any other code is dropped and changes nothing.
        if (errorCode == -3 || errorCode == -1)
            owner.lastErrorMessage = message;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        Audio538708.applyTrackMetadata(owner, item, trackmetadata);
    }
}
