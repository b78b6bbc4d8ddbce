/*
 * Runs on the Audio538698 owner to remove dialog 3, reset and prepare its track info, fill it from
 * the stored item, and then show dialog 2.
 */
package com.norterio.mckekeleutozen;

final class ClearAndShowRunnable implements Runnable {
	
	final Audio538698 owner;
	
	final AudioItem item;
	
	ClearAndShowRunnable(Audio538698 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
    public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.infoTitle = item.title;
		// Only the item's title and description are used here, so the other info fields are set to
		// empty strings before the views are refreshed.
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog( 2 );
    }
	
}
