/*
 * Delivers a TrackInfo result for one AudioItem to Audio538706 and opens its track info dialog.
 * onTrackInfo closes dialog 3 and clears the stored info, then takes the title and description
 * from the item. Artist, album and year come from the result, or are blank when it is null, and
 * shoutcast is always blank. The views are refreshed and showingTrackInfo is set before
 * prepareTrackInfoDialog runs and dialog 2 opens.
 */
package com.norterio.mckekeleutozen;

final class Audio538706_TrackInfoCallback implements InfoCallback {
   final Audio538706 activity;
   final AudioItem item;

   Audio538706_TrackInfoCallback(Audio538706 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      this.activity.clearTrackInfo();
      this.activity.trackInfoTitle = this.item.title;
      if(info != null) {
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.refreshTrackInfoViews();
      this.activity.showingTrackInfo = true;
      this.activity.prepareTrackInfoDialog();
      this.activity.showDialog(2);
   }
}
