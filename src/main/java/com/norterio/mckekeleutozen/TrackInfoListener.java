package com.norterio.mckekeleutozen;

/**
 * <h1>TrackInfoListener.</h1>
 * Shows the track info dialog with the received info, or with empty fields if there is none.
 */
final class TrackInfoListener implements InfoCallback {
	
	final Audio538698 owner;
	
	final AudioItem item;
	
	TrackInfoListener(Audio538698 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
    public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed and old info cleared before the new values are set. Null info leaves
		// artist, album and year empty.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.infoTitle = item.title;
		if (info != null) {
			owner.infoArtist = info.artist;
			owner.infoAlbum = info.album;
			owner.infoYear = info.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		// The views and the flag are updated before the dialog is prepared and shown.
		owner.prepareTrackInfoDialog();
		owner.showDialog( 2 );
	}
	
}
