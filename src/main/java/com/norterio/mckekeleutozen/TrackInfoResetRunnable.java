/*
 * Shows the track-info dialog with only the item's own title and description, clearing artist,
 * album, year and shoutcast fields, for when no fetched info is used.
 */
package com.norterio.mckekeleutozen;

final class TrackInfoResetRunnable implements Runnable {
	final Audio538715 activity;
	final AudioItem audioItem;

	TrackInfoResetRunnable(Audio538715 pt, AudioItem audioItem) {
		activity = pt;
		this.audioItem = audioItem;
	}
	@Override
	public final void run() {
		activity.removeDialog(3);
		// Reset comes before the fields are set, so nothing from an earlier track survives.
		activity.resetTrackInfoState();
		activity.stopTitleBlink();

		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;

		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
