/*
 * Shows track info for an item that has no tag result. The title and description come from the
 * item, every other field is emptied, and dialog 2 replaces dialog 3.
 */
package com.norterio.mckekeleutozen;

final class Audio538695_TrackInfoFallback implements Runnable {
   final AudioItem item;
   final Audio538695 owner;

   Audio538695_TrackInfoFallback(Audio538695 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      // Dialog 3 is removed before the fields are set, and dialog 2 is shown last.
      this.owner.removeDialog(3);
      this.owner.stopTrackTitleBlink();
      this.owner.startRefreshAnimation();
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.savePlaybackState();
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
