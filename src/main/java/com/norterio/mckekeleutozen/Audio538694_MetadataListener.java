/*
 * Passes a MetadataLoadTask result for one Audio538694 item on: the loaded metadata goes to the
 * owner's showTrackInfo together with that item.
 */
package com.norterio.mckekeleutozen;

final class Audio538694_MetadataListener implements MetadataLoadTask.AudioListener {
   final AudioItem item;
   final Audio538694 owner;

   Audio538694_MetadataListener(Audio538694 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(TrackMetadata metadata) {
      this.owner.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onError(String html, int errorCode) {
      // Only codes -3 and -1 store the html in the owner's lastBadHtml; every other code is
      // ignored.
      switch(errorCode) {
      case -3:
      case -1:
         this.owner.lastBadHtml = html;
      default:
      }
   }
}
