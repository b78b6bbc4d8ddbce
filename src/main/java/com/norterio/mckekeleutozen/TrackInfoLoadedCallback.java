/*
 * Fills the activity's track-info fields from the audio item and the fetched TrackInfo, refreshes
 * the views, stops the title blink and shows dialog 2 after removing dialog 3.
 */
package com.norterio.mckekeleutozen;

final class TrackInfoLoadedCallback implements InfoCallback {
	final Audio538715 activity;
	final AudioItem audioItem;

	TrackInfoLoadedCallback(Audio538715 pt, AudioItem audioItem) {
		activity = pt;
		this.audioItem = audioItem;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.resetTrackInfoState();
		activity.trackInfoTitle = audioItem.title;
		// With null info, artist, album and year become empty strings, so the dialog still opens
		// showing only the item's title and description.
		if (null != info) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.refreshTrackInfoViews();
		// Views are refreshed and the flag set before the dialog is shown.
		activity.showingTrackInfo = true;
		activity.stopTitleBlink();
		activity.showDialog(2);
	}
}
