/*
 * Receives metadata loading results for one audio item: success passes the metadata to the
 * activity's showTrackInfo, and an error keeps its details for two codes only.
 */
package com.norterio.mckekeleutozen;

final class TrackMetadataListener implements MetadataLoadTask.AudioListener {
	final Audio538715 activity;
	final AudioItem audioItem;

	TrackMetadataListener(Audio538715 pt, AudioItem audioItem) {
		activity = pt;
		this.audioItem = audioItem;
	}
	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		activity.showTrackInfo(audioItem, trackMetadata);
	}

	@Override
	public final void onError(String errorDetails, int i) {
		// only error codes -1 and -3 carry details worth keeping
		switch (i) {
		case -1:
		case -3:
			// Any other code is ignored, leaving lastBadHtml as it was.
			activity.lastBadHtml = errorDetails;
			break;
		}
	}
}
