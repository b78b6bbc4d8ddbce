package com.norterio.mckekeleutozen;

/**
 * Fallback that shows dialog 2 with only the item's title and description.
 */
final class Audio538708_TrackInfoFallback implements Runnable {
	final Audio538708 this$0;
	final AudioItem val$item;
	
    Audio538708_TrackInfoFallback(Audio538708 playlistactivity, AudioItem audioitem)
    {
    	this.this$0 = playlistactivity;
        this.val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio538708.clearTrackInfoFields(this$0);
        Audio538708.cancelPendingTrackInfo(this$0);
        this$0.trackTitle = val$item.title;
        // Every field other than title and description is blanked, unlike the info callback.
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        Audio538708.updateTrackInfoViews(this$0);
        this$0.trackInfoVisible = true;
        this$0.showDialog(2);
    }
}
