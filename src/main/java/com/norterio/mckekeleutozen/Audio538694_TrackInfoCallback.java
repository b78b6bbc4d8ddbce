/*
 * Fills the owner's track info fields for one item from a TrackInfo result, sets showingTrackInfo
 * and then shows dialog 2 after removing dialog 3.
 */
package com.norterio.mckekeleutozen;

final class Audio538694_TrackInfoCallback implements InfoCallback {
   final AudioItem item;
   final Audio538694 owner;

   Audio538694_TrackInfoCallback(Audio538694 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.owner.removeDialog(3);
      this.owner.stopBlinking();
      this.owner.trackInfoTitle = this.item.title;
      // A null result still shows the dialog, with artist, album and year set to empty strings.
      // The shoutcast field is always cleared and the description always comes from the item.
      if(info != null) {
         this.owner.trackInfoArtist = info.artist;
         this.owner.trackInfoAlbum = info.album;
         this.owner.trackInfoYear = info.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.savePlaybackState();
      this.owner.showingTrackInfo = true;
      this.owner.startRefreshProgress();
      this.owner.showDialog(2);
   }
}
