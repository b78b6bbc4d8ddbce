/*
 * Hands a metadata lookup result for one AudioItem to Audio538706, which receives it through
 * showTrackInfoAsync. On error, only statuses -1 and -3 record the message in lastBadHtml; -2 and
 * every other status leave the activity unchanged.
 */
package com.norterio.mckekeleutozen;

final class Audio538706_MetadataListener implements MetadataLoadTask.AudioListener {
   final Audio538706 activity;
   final AudioItem item;

   Audio538706_MetadataListener(Audio538706 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(TrackMetadata metadata) {
      this.activity.showTrackInfoAsync(this.item, metadata);
   }

   @Override
   public final void onError(String message, int code) {
      switch(code) {
      case -3:
      case -1:
         this.activity.lastBadHtml = message;
         return;
      case -2:
         break;
      default:
         return;
      }

   }
}
