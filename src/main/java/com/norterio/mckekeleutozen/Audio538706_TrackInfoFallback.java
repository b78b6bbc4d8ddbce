/*
 * Fills Audio538706's track info dialog when no metadata is available. run closes dialog 3, clears
 * the stored track info and prepares the dialog. It then sets only the item's title and
 * description and blanks artist, album, year and shoutcast. Finally it refreshes the views, sets
 * showingTrackInfo and opens dialog 2, so the dialog always shows at least the item's own text.
 */
package com.norterio.mckekeleutozen;

/**
 * Shows the track info dialog without fetched info. It calls prepareTrackInfoDialog before setting the fields
 * rather than after.
 */
final class Audio538706_TrackInfoFallback implements Runnable {
   final Audio538706 activity;
   final AudioItem item;

   Audio538706_TrackInfoFallback(Audio538706 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.clearTrackInfo();
      this.activity.prepareTrackInfoDialog();
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.refreshTrackInfoViews();
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
