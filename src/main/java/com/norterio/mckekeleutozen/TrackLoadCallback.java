/*
 * Receives the outcome of a metadata load for one item: on success it passes the item and metadata
 * to the owner's showTrackInfo, and on error it only records the returned page.
 */
package com.norterio.mckekeleutozen;

final class TrackLoadCallback implements MetadataLoadTask.AudioListener {
	
	final Audio538698 owner;
	
    final AudioItem item;

    TrackLoadCallback(Audio538698 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
	        owner.showTrackInfo(item, metadata);
    }

	@Override
    public final void onError(String html, int status) {
        // Only these error codes keep the returned page:
        switch (status) {
	        case -3:
	        case -1:
		        owner.lastBadHtml = html;
		        break;
	        // Any other status leaves the owner's lastBadHtml unchanged.
	        default:
        }
    }

}
